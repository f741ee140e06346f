/*
 * Empty `CmdBase` subtype that every request class in the send package extends.
 */
package com.daltatro.bean.base;

public class CmdRequest extends CmdBase{
	

}
