/*
 * Keeps the connection alive and tracks server liveness. When an IdleStateEvent reports writer
 * idleness, the handler sends the shared heartBeat bean. Each inbound message stores the current
 * time in ApplicationMsgMap under that bean's id.
 */
package com.eltavel.mercury.client.handle;

import com.eltavel.mercury.client.pojo.CustomProtocol;
import com.eltavel.mercury.client.utils.ApplicationMsgMap;
import com.eltavel.mercury.client.utils.SpringBeanFactory;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.CharsetUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 发送心跳并记录服务端的响应时间
 */
public class EchoClientHandle extends SimpleChannelInboundHandler<ByteBuf> {
    private static final Logger LOGGER= LoggerFactory.getLogger(EchoClientHandle.class);

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // Only writer idleness sends a heartbeat; reader-idle, all-idle and other events just pass
        // through.
        if (evt instanceof IdleStateEvent && ((IdleStateEvent) evt).state() == IdleState.WRITER_IDLE) {
            //10秒没有写则向服务端发送心跳
            LOGGER.info("已经10秒没有发送信息，发送心跳");
            ctx.writeAndFlush(SpringBeanFactory.getBean("heartBeat", CustomProtocol.class));
        }
        // Forwards every event, heartbeat or not, to the next handler in the pipeline.
        super.userEventTriggered(ctx, evt);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, ByteBuf msg) throws Exception {
        LOGGER.info("客户端收到消息: " + msg.toString(CharsetUtil.UTF_8));
        //记录服务端最后响应的时间
        CustomProtocol heartBeat = SpringBeanFactory.getBean("heartBeat", CustomProtocol.class);
        // Any inbound message counts as a reply, whatever its text. The value is epoch
        // milliseconds as a decimal string, keyed by heartbeat id rather than by channel.
        ApplicationMsgMap.put(heartBeat.getId(), String.valueOf(System.currentTimeMillis()));
    }
}
