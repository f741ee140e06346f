/*
 * Request with no fields whose constructor sets `Cmd` to "DisconnectSCO".
 */
package com.daltatro.bean.send;

import com.daltatro.bean.base.CmdRequest;

public class DisconnectSCORequest extends CmdRequest{
	
	public DisconnectSCORequest() {
		this.Cmd = "DisconnectSCO";
	}
}
