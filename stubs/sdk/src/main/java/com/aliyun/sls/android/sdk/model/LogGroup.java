package com.aliyun.sls.android.sdk.model;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Replacement for the Aliyun log SDK (not served by any registry): logs sent together, with their
 * topic and source.
 */
public class LogGroup {
    private final String topic;
    private final String source;
    private final List<Log> logs = new ArrayList<>();

    public LogGroup(String topic, String source) {
        this.topic = topic;
        this.source = source;
    }

    public void PutLog(Log log) {
        logs.add(log);
    }

    /**
     * {"__topic__":…,"__source__":…,"__logs__":[{name: value, …}, …]}
     */
    public String toJsonString() {
        JSONObject json = new JSONObject(true);
        json.put("__topic__", topic);
        json.put("__source__", source);
        List<Object> list = new ArrayList<>();
        for (Log log : logs) {
            list.add(log.getContents());
        }
        json.put("__logs__", list);
        return json.toJSONString();
    }
}
