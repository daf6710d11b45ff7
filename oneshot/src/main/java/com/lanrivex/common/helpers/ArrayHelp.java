package com.lanrivex.common.helpers;

public final class ArrayHelp {
    private ArrayHelp() {
    }

    /**
     * The bytes of a followed by those of b.
     */
    public static byte[] Join(byte[] a, byte[] b) {
        // Neither array may be null. An empty one gives a copy of the other.
        byte[] joined = new byte[a.length + b.length];
        System.arraycopy(a, 0, joined, 0, a.length);
        System.arraycopy(b, 0, joined, a.length, b.length);
        return joined;
    }
}
