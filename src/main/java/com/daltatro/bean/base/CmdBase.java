/*
 * Base command message holding a command name; `Jsons` is transient, so serialization skips it.
 */
package com.daltatro.bean.base;

public class CmdBase {
	public String Cmd = "";
	public transient String Jsons = "";

}
