package com.daltatro.bean.receive;

import com.daltatro.bean.base.CmdRespone;

/**
 * Event "OnCallCancel": the call ended before it was answered.
 */
public class OnCallCancelResponse extends CmdRespone {

}
