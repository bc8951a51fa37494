/*
 * Generic envelope: the caller chooses the payload type T, and status and message describe the
 * outcome.
 */
package com.weldenex.model;

/**
 * 服务端返回的统一结构: {"status":200,"message":"...","object":X}
 */
public class EntityResult<T> {
	private int status;
	private String message;
	private T object;

	public int getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	public T getObject() {
		return object;
	}
}
