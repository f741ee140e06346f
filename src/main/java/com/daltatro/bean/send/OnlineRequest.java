/*
 * Request carrying a guid with `Cmd` "Online"; the guid constructor chains to the no-arg one
 * first.
 */
package com.daltatro.bean.send;

import com.daltatro.bean.base.CmdRequest;

public class OnlineRequest extends CmdRequest{
	
	public String guid="";
	
	public OnlineRequest() {
		this.Cmd = "Online";
	}
	
	public OnlineRequest(String guid) {
		this();
		this.guid = guid;
	}

	
}
