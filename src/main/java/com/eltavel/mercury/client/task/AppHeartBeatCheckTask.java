/*
 * Every 30 seconds, scans the shared ApplicationMsgMap, reading its values as epoch milliseconds.
 * For each entry older than 30 seconds it opens a fresh connection to the configured server and
 * closes the one it opened before. It keeps its own event loop group and channel, separate from
 * HeartbeatClient's.
 */
package com.eltavel.mercury.client.task;

import com.eltavel.mercury.client.heart.HeartbeatClient;
import com.eltavel.mercury.client.init.CustomerHandleInitializer;
import com.eltavel.mercury.client.utils.ApplicationMsgMap;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.util.Map;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 用来定期检查应用是不是健在
 */
@Component
@EnableScheduling
public class AppHeartBeatCheckTask {
    private static final Logger LOGGER= LoggerFactory.getLogger(HeartbeatClient.class);

    private EventLoopGroup group = new NioEventLoopGroup();
    @Value("${netty.server.port}")
    private int nettyPort;

    @Value("${netty.server.host}")
    private String host;
    private SocketChannel socketChannel;

    /**
     * The seconds field 0/30 fires at second 0 and second 30 of every minute.
     */
    @Scheduled(cron = "0/30 * * * * *")
    public void checkApplicationStatus() {
        Map<String,String> map = ApplicationMsgMap.getMAP();
       if (map.isEmpty()) {
           return;
       }
       map.forEach((key,val) -> {
           Long currentTime = System.currentTimeMillis();
           // A value that is not a number makes Long.valueOf throw, which stops forEach and ends
           // this run.
           Long lastHealthTime = Long.valueOf(val);
           // Integer division truncates: 30999 ms gives 30, which does not pass the check below,
           // so an entry must be at least 31 seconds old; 45000 ms gives 45 and reconnects.
           Long second = (currentTime - lastHealthTime) / 1000L;
           System.out.println(second);
           // 超过30秒没有心跳则重新连接
           if (second > 30L) {
               // A new connection is opened for every stale entry; this method does not update the
               // entry, so it triggers again on each run and replaces the previous connection.
               Bootstrap bootstrap = new Bootstrap();
               bootstrap.group(group)                          // 注册线程池
                       .channel(NioSocketChannel.class)        // 使用NioSocketChannel来作为连接用的channel类
                       .handler(new CustomerHandleInitializer()); // 绑定handler
               ChannelFuture future = null;
               try {
                   // sync blocks the scheduler thread until the connect attempt completes.
                   future = bootstrap.connect(host, nettyPort).sync();
               } catch (InterruptedException e) {
                   e.printStackTrace();
               }
               if (future.isSuccess()){
                   LOGGER.info("启动 Netty 成功");
               }
               // Only the channel from this task's previous reconnect is closed; HeartbeatClient's
               // channel is not touched here.
               if (socketChannel != null) {
                   socketChannel.close();
               }
               socketChannel = (SocketChannel) future.channel();
           }
       });
    }

    @PreDestroy
    public void destroy() {
        // Unlike HeartbeatClient.destroy, this does not wait for the group to terminate.
        group.shutdownGracefully();
    }
}
