/*
 * Contract for starting, stopping and sending a smart-config key.
 */
package com.lanrivex.libs.oneshot.smart;

public interface ISmartConfig {
	boolean startConfig(String strPwd) throws OneShotException;

	void stopConfig();

    boolean sendData(String key) throws OneShotException;
}
