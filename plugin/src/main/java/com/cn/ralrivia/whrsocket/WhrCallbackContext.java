/*
 * Abstract callback whose success and error hooks do nothing unless a subclass overrides them.
 */
package com.cn.ralrivia.whrsocket;

public abstract class WhrCallbackContext {
	public void success(String successMsg) {

	}

	public void error(String exceptionMsg) {

	}
}
