package com.daltatro.bean.receive;

import com.daltatro.bean.base.CmdRespone;

/**
 * Event "OnCallMuted": isMuted is 1 when muted, 0 when not.
 */
public class OnCallMutedResponse extends CmdRespone {
	/**
	 * CallTest sends 1 and expects the muted state on screen.
	 */
	public int isMuted = 0;
}
