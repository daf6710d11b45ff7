package com.lanrivex.libs.oneshot;

/**
 * Failure to package one-key data.
 */
public class GMTOneShotException extends Exception {
    /**
     * A checked exception, so every caller of packageData must handle it.
     */
    public GMTOneShotException(String message) {
        super(message);
    }
}
