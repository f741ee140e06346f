/*
 * Request with `Cmd` set to "MuteCall" by the no-arg constructor; the second constructor chains to
 * it, then stores sim and `isMute`.
 */
package com.daltatro.bean.send;

import com.daltatro.bean.base.CmdRequest;

public class MuteCallRequest extends CmdRequest{
	public String sim="";
	public boolean isMute =false;
	
	public MuteCallRequest() {
		this.Cmd = "MuteCall";
	}

	public MuteCallRequest(String sim,boolean isMute) {
		this();
		this.sim = sim;
		this.isMute = isMute;
	}
}
