/*
 * Heartbeat payload holding a client id and content text, set in the constructor and written by
 * HeartbeatEncode as two length-prefixed fields.
 */
package com.eltavel.mercury.client.pojo;

/**
 * 心跳包：客户端标识和内容
 */
public class CustomProtocol {

    private String id;

    private String content;

    public CustomProtocol(String id, String content) {
        this.id = id;
        this.content = content;
    }

    public String getId() {
        return id;
    }

    public String getContent() {
        return content;
    }
}
