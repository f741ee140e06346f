package com.daltatro.bean.receive;

import com.daltatro.bean.base.CmdRespone;

/**
 * Event "OnCallReject": the call was rejected.
 */
public class OnCallRejectResponse extends CmdRespone {

}
