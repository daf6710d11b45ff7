/*
 * Callback base whose success and error both do nothing by default.
 */
package com.cn.sylaren.app.smartlink;

public abstract class WhrCallbackContext {

	public void success(String successMsg) {
		return;
	}

	public void error(String exceptionMsg) {
		return;
	}

}
