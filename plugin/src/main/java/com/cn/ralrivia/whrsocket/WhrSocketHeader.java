/*
 * Holds the header fields of a socket message, each string paired with a byte length. The @Message
 * annotation lets msgpack serialize it, and fastjson converts it through its getters.
 */
package com.cn.ralrivia.whrsocket;

import org.msgpack.annotation.Message;

@Message
public class WhrSocketHeader {
	private byte type;
	private byte uidLength;
	private String uId;
	private String deviceCode;
	private byte deviceCodeLength;
	private byte commandTypeLength;
	private String commandType;
	/**
	 * Callers in this package pass 8 as traceIdLength for traceId, which they fill with
	 * milliseconds from the system clock.
	 */
	private byte traceIdLength;
	private long traceId;

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}

	/**
	 * Null becomes "" with length 0; otherwise the length counts bytes in the platform default
	 * charset, not characters, and the (byte) cast wraps counts above 127 to negative values.
	 */
	public void setuId(String uId) {
		if (uId == null) {
			this.uId = "";
			this.uidLength = 0;
		} else {
			this.uId = uId;
			this.uidLength = (byte) uId.getBytes().length;
		}
	}

	public byte getUidLength() {
		return uidLength;
	}

	public void setUidLength(byte uidLength) {
		this.uidLength = uidLength;
	}

	public String getUId() {
		return uId;
	}

	public String getDeviceCode() {
		return deviceCode;
	}

	public void setDeviceCode(String deviceCode) {
		this.deviceCode = deviceCode;
	}

	public byte getDeviceCodeLength() {
		return deviceCodeLength;
	}

	public void setDeviceCodeLength(byte deviceCodeLength) {
		this.deviceCodeLength = deviceCodeLength;
	}

	public byte getCommandTypeLength() {
		return commandTypeLength;
	}

	public void setCommandTypeLength(byte commandTypeLength) {
		this.commandTypeLength = commandTypeLength;
	}

	public String getCommandType() {
		return commandType;
	}

	public void setCommandType(String commandType) {
		this.commandType = commandType;
	}

	public byte getTraceIdLength() {
		return traceIdLength;
	}

	public void setTraceIdLength(byte traceIdLength) {
		this.traceIdLength = traceIdLength;
	}

	public long getTraceId() {
		return traceId;
	}

	public void setTraceId(long traceId) {
		this.traceId = traceId;
	}

	public WhrSocketHeader() {
	}

	/**
	 * Stores lengths as given without checking them against the strings; deviceCodeLength comes
	 * before deviceCode here, although the fields are declared the other way round.
	 */
	public WhrSocketHeader(byte type, byte uidLength, String uId, byte deviceCodeLength, String deviceCode,
			byte commandTypeLength, String commandType, byte traceIdLength, long traceId) {
		this.type = type;
		this.uidLength = uidLength;
		this.uId = uId;
		this.deviceCode = deviceCode;
		this.deviceCodeLength = deviceCodeLength;
		this.commandTypeLength = commandTypeLength;
		this.commandType = commandType;
		this.traceIdLength = traceIdLength;
		this.traceId = traceId;
	}

}
