package com.daltatro.bean.receive;

import com.daltatro.bean.base.CmdRespone;

/**
 * Reply "Online": the sound source's guid and the UDP port it receives audio on.
 */
public class OnlineResponse extends CmdRespone {
	public String guid = "";
	/**
	 * Per App, this replaces audioRemotePort. It stays 0 until the reply sets it.
	 */
	public int audioPort = 0;
}
