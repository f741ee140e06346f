package com.daltatro.bean.receive;

import com.daltatro.bean.base.CmdRespone;

/**
 * Event "OnDtmf": the key the far party pressed.
 */
public class OnDtmfResponse extends CmdRespone {
	/**
	 * One key per event. CallTest sends "5" then "#" and sees "5#".
	 */
	public String dtmf = "";
}
