/*
 * Request whose no-arg constructor sets `Cmd` to "AcceptCall"; the sim constructor chains to it
 * first.
 */
package com.daltatro.bean.send;

import com.daltatro.bean.base.CmdRequest;

public class AcceptCallRequest extends CmdRequest{
	public String sim="";
	
	public AcceptCallRequest() {
		this.Cmd = "AcceptCall";
	}

	public AcceptCallRequest(String sim) {
		this();
		this.sim = sim;
	}
}
