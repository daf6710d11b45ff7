package com.aliyun.sls.android.sdk.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Replacement for the Aliyun log SDK (not served by any registry): one log, a set of named
 * contents.
 */
public class Log {
    private final Map<String, String> contents = new LinkedHashMap<>();

    public void PutContent(String key, String value) {
        contents.put(key, value);
    }

    public Map<String, String> getContents() {
        return contents;
    }
}
