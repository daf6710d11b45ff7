/*
 * Pairs a WhrSocketHeader with an encrypted content payload for msgpack serialization, and renders
 * both as fastjson JSON in toString.
 */
package com.cn.ralrivia.whrsocket;

import com.alibaba.fastjson.JSONObject;

import org.msgpack.annotation.Message;

@Message
public class WhrSocketMessage {
	private WhrSocketHeader header;
	private byte[] content;

	public WhrSocketHeader getHeader() {
		return header;
	}

	public void setHeader(WhrSocketHeader header) {
		this.header = header;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public WhrSocketMessage() {
	}

	/**
	 * Copies content, so later changes to the caller's array do not reach the message; null
	 * content throws NullPointerException.
	 */
	public WhrSocketMessage(WhrSocketHeader header, byte[] content) {
		this.header = header;
		this.content = content.clone();
	}
	
	@Override
	public String toString() {
		return JSONObject.toJSONString(this);
	}
}
