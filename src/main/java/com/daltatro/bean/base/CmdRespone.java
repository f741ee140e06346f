/*
 * Empty `CmdBase` subtype that adds no fields or behavior of its own.
 */
package com.daltatro.bean.base;

public class CmdRespone extends CmdBase{
	
	
}
