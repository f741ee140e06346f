/*
 * Request with no fields whose constructor sets `Cmd` to "ConnectSCO".
 */
package com.daltatro.bean.send;

import com.daltatro.bean.base.CmdRequest;

public class ConnectSCORequest extends CmdRequest{
	
	public ConnectSCORequest() {
		this.Cmd = "ConnectSCO";
	}
}
