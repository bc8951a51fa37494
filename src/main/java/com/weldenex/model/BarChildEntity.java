/*
 * Wraps one list row as a type code plus an untyped payload, which the reader must cast according
 * to type.
 */
package com.weldenex.model;

/**
 * 网吧服务列表中的一行: type 1标题(String), 2路由器(Route), 3服务器(BarChildModel), 4客户机(BarClientSum)
 */
public class BarChildEntity {
	private int type;
	private Object data;

	public BarChildEntity(int type, Object data) {
		this.type = type;
		this.data = data;
	}

	public int getType() {
		return type;
	}

	public Object getData() {
		return data;
	}
}
