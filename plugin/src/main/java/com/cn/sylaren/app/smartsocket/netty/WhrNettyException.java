/*
 * Checked exception carrying a message and an integer value, created only within its package.
 */
package com.cn.sylaren.app.smartsocket.netty;

public class WhrNettyException extends Exception {
    private int value;

    public int getValue() {
        return value;
    }

    WhrNettyException(String msg, int value) {
        super(msg);
        this.value = value;
    }
}
