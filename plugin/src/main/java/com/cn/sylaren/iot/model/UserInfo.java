/*
 * Holds a user id and an authorization string, both null until set, with no checks on either.
 */
package com.cn.sylaren.iot.model;

/**
 * A user of the info cloud.
 */
public class UserInfo {
    private String userId;
    private String authorization;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAuthorization() {
        return authorization;
    }

    public void setAuthorization(String authorization) {
        this.authorization = authorization;
    }
}
