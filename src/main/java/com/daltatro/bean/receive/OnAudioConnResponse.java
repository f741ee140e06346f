package com.daltatro.bean.receive;

import com.daltatro.bean.base.CmdRespone;

/**
 * Event "OnAudioConn": isConn is 1 when call audio plays on the seat, 0 on the phone.
 */
public class OnAudioConnResponse extends CmdRespone {
	/**
	 * An int, not a boolean: the event carries 1 or 0.
	 */
	public int isConn = 0;
}
