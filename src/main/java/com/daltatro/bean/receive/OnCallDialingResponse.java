package com.daltatro.bean.receive;

import com.daltatro.bean.base.CmdRespone;

/**
 * Event "OnCallDialing": an outgoing call on the sim to number.
 */
public class OnCallDialingResponse extends CmdRespone {
	/**
	 * Both fields start as empty strings, not null.
	 */
	public String sim = "";
	public String number = "";
}
