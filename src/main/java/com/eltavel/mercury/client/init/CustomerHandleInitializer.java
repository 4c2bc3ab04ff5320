/*
 * Builds the pipeline of each new channel: an IdleStateHandler with a 10-second writer-idle
 * timeout, then HeartbeatEncode, then EchoClientHandle. HeartbeatClient and AppHeartBeatCheckTask
 * both use it for their connections.
 */
package com.eltavel.mercury.client.init;

import com.eltavel.mercury.client.encode.HeartbeatEncode;
import com.eltavel.mercury.client.handle.EchoClientHandle;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.handler.timeout.IdleStateHandler;

/**
 * 绑定ChannelHandler与ChannelPipeline
 */
public class CustomerHandleInitializer extends ChannelInitializer<Channel> {

    @Override
    protected void initChannel(Channel ch) throws Exception {
        ch.pipeline().addLast(new IdleStateHandler(0, 10, 0))//向服务端发送心跳包
                .addLast(new HeartbeatEncode())
                .addLast(new EchoClientHandle());
    }
}
