/*
 * Request with `Cmd` "SendDtmf"; the two-argument constructor chains to the no-arg one, then sets
 * sim and dtmf.
 */
package com.daltatro.bean.send;

import com.daltatro.bean.base.CmdRequest;

public class SendDtmfRequest extends CmdRequest{
	public String sim="";
	public String dtmf="";
	
	public SendDtmfRequest() {
		this.Cmd = "SendDtmf";
	}

	public SendDtmfRequest(String sim,String dtmf) {
		this();
		this.sim = sim;
		this.dtmf = dtmf;
	}
}
