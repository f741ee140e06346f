/*
 * Request with `Cmd` "TerminateCall"; the sim constructor chains to the no-arg one, then sets sim.
 */
package com.daltatro.bean.send;

import com.daltatro.bean.base.CmdRequest;

public class TerminateCallRequest extends CmdRequest{
	public String sim="";
	
	public TerminateCallRequest() {
		this.Cmd = "TerminateCall";
	}

	public TerminateCallRequest(String sim) {
		this();
		this.sim = sim;
	}
}
