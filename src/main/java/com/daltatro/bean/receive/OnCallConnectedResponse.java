package com.daltatro.bean.receive;

import com.daltatro.bean.base.CmdRespone;

/**
 * Event "OnCallConnected": the call is answered.
 */
public class OnCallConnectedResponse extends CmdRespone {

}
