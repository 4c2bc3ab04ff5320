/*
 * Opens the client's Netty connection to the configured host and port while the bean is being
 * initialized. It retries every three seconds until a connect succeeds, then keeps the resulting
 * channel. On shutdown it clears the shared ApplicationMsgMap and stops its event loop group,
 * waiting for the group to finish.
 */
package com.eltavel.mercury.client.heart;

import com.eltavel.mercury.client.init.CustomerHandleInitializer;
import com.eltavel.mercury.client.utils.ApplicationMsgMap;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 客户端端心跳发送类
 */
@Component
public class HeartbeatClient {
    private static final Logger LOGGER= LoggerFactory.getLogger(HeartbeatClient.class);

    /**
     * Owned by this bean; shutting it down in destroy also closes the channel registered on it.
     */
    private EventLoopGroup group = new NioEventLoopGroup();
    @Value("${netty.server.port}")
    private int nettyPort;

    @Value("${netty.server.host}")
    private String host;
    private SocketChannel socketChannel;


    /**
     * Runs during bean initialization, so the loop holds up startup until the server accepts a
     * connection; a refused connect makes sync throw, which is logged before the next try.
     */
    @PostConstruct
    public void start() throws InterruptedException {

        Bootstrap bootstrap = new Bootstrap();
        bootstrap.group(group)                          // 注册线程池
                .channel(NioSocketChannel.class)        // 使用NioSocketChannel来作为连接用的channel类
                .handler(new CustomerHandleInitializer()); // 绑定handler

        ChannelFuture future = null;
        boolean isSuccess=false;
        while (!isSuccess) {
            try {
                //发起同步连接操作
                future = bootstrap.connect(host, nettyPort).sync();
                isSuccess=future.isSuccess();
                if (isSuccess){
                    LOGGER.info("启动 Netty 成功");
                }
                socketChannel = (SocketChannel) future.channel();
            } catch (Exception e) {
               LOGGER.error("Connection exception: " + e.getMessage());
                e.printStackTrace();
            }
            // Sleeps on every pass, including the successful one, so start returns about three
            // seconds after the connection is made.
            Thread.sleep(3000);
        }
    }

    @PreDestroy
    public void destroy() {
        //清空Map里面的信息
        ApplicationMsgMap.clear();
        // syncUninterruptibly waits for the group to terminate before success is logged.
        group.shutdownGracefully().syncUninterruptibly();
        LOGGER.info("关闭 Netty 成功");
    }

}
