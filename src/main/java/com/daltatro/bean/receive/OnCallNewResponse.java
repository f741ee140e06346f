package com.daltatro.bean.receive;

import com.daltatro.bean.base.CmdRespone;

/**
 * Event "OnCallNew": an incoming call on the sim from number.
 */
public class OnCallNewResponse extends CmdRespone {
	/**
	 * Both fields start as empty strings, not null.
	 */
	public String sim = "";
	public String number = "";
}
