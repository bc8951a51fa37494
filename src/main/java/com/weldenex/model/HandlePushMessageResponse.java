/*
 * Immutable event that carries the handled push message, stored exactly as it was passed in.
 */
package com.weldenex.model;

/**
 * 推送消息已处理的事件
 */
public class HandlePushMessageResponse {
    private PushMessage pushMessage;

    public HandlePushMessageResponse(PushMessage pushMessage) {
        this.pushMessage = pushMessage;
    }

    public PushMessage getPushMessage() {
        return pushMessage;
    }
}
