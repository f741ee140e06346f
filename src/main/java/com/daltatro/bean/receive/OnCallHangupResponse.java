package com.daltatro.bean.receive;

import com.daltatro.bean.base.CmdRespone;

/**
 * Event "OnCallHangup": a connected call was hung up.
 */
public class OnCallHangupResponse extends CmdRespone {

}
