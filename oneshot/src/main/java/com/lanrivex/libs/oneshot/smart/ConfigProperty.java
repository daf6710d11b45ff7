package com.lanrivex.libs.oneshot.smart;

/**
 * State of one one-key session, shared by PestConfig and the sender: while scanning the sender
 * waits, a non-zero errorId stops it, channel is the access point's Wi-Fi channel.
 */
public class ConfigProperty {
    /**
     * scanning and errorId are read in the sender's wait loop while written from elsewhere, hence
     * volatile.
     */
    public volatile boolean scanning;
    public volatile int errorId;
    public int channel;
}
