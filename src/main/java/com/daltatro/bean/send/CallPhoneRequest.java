/*
 * Request with `Cmd` set to "CallPhone" by the no-arg constructor; the other constructor chains to
 * it, then fills sim and number.
 */
package com.daltatro.bean.send;

import com.daltatro.bean.base.CmdRequest;

public class CallPhoneRequest extends CmdRequest{
	public String sim="";
	public String number="";
	
	public CallPhoneRequest() {
		this.Cmd = "CallPhone";
	}

	public CallPhoneRequest(String sim,String number) {
		this();
		this.sim = sim;
		this.number = number;
	}
}
