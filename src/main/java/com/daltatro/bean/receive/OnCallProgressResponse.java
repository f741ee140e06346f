package com.daltatro.bean.receive;

import com.daltatro.bean.base.CmdRespone;

/**
 * Event "OnCallProgress": the far end is ringing (180/183).
 */
public class OnCallProgressResponse extends CmdRespone {

}
