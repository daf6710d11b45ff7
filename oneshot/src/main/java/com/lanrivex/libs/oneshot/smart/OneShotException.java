package com.lanrivex.libs.oneshot.smart;

/**
 * Unchecked failure of a one-key sender, carrying its error id: 101 Wi-Fi off, 102 no or changed
 * BSSID, 104 timeout.
 */
public class OneShotException extends RuntimeException {
    private final int errorId;

    /**
     * The message carries the id, e.g. "one-key config error 104". The exception is unchecked, so
     * it passes through methods that do not declare it.
     */
    public OneShotException(int errorId) {
        super("one-key config error " + errorId);
        this.errorId = errorId;
    }

    public int getErrorId() {
        return errorId;
    }
}
