/*
 * Serializes a heartbeat into one frame: the id, then the content, each as a four-byte big-endian
 * length followed by that many UTF-8 bytes.
 */
package com.eltavel.mercury.client.encode;

import com.eltavel.mercury.client.pojo.CustomProtocol;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.nio.charset.StandardCharsets;

/**
 * 心跳编码：id 和 content 各写成 长度(int) + UTF-8 字节
 */
public class HeartbeatEncode extends MessageToByteEncoder<CustomProtocol> {

    @Override
    protected void encode(ChannelHandlerContext ctx, CustomProtocol msg, ByteBuf out) throws Exception {
        for (String field : new String[]{msg.getId(), msg.getContent()}) {
            byte[] bytes = field.getBytes(StandardCharsets.UTF_8);
            // The length counts encoded bytes, not characters: "心跳" is 2 characters but 6 bytes.
            out.writeInt(bytes.length);
            out.writeBytes(bytes);
        }
    }
}
