/*
 * Holds what is known about one discovered computer; it is `Serializable`, so it can be stored in
 * a `Bundle` or `Intent`.
 */
package com.rallerel.butsaty.pcremotecontrol;

import java.io.Serializable;

public class LanNodeInfo implements Serializable
{
	public String name;
	public String group;
	public String ip;
	public String mac;
	public boolean connected;
	public int version;
	
	/**
	 * Starts as not connected with version 0. The computer list compares `version` with
	 * `MainActivity.schemaVersion` only for connected nodes.
	 */
	public LanNodeInfo(String ip, String name, String groupName, String mac) {
		this.name = name;
		this.group = groupName;
		this.ip=ip;
		this.mac =mac;
		this.connected=false;
		this.version=0;
	}

	@Override
	public String toString() {
		return "LanNodeInfo [ip=" + ip + ", name=" + name + ", mac=" + mac
				+ ", group=" + group + "]";
	}
}
