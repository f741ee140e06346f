/*
 * Empty `CmdBase` subtype that adds no fields or behavior.
 */
package com.daltatro.bean.base;

public class CmdNotify extends CmdBase {

}
