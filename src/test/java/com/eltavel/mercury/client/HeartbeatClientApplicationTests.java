/*
 * Runs end-to-end heartbeat tests against a separate JVM running stubs/HeartbeatServer.java. That
 * process's output lines feed a shared queue, and tests poll it for "connected", "heartbeat" and
 * "closed" events. The client context starts once for the whole class. Tests 1 to 4 must run in
 * order because they share the connection and the recorded reply time, and the last one closes the
 * context. The encoder test needs neither server nor context.
 */
package com.eltavel.mercury.client;

import com.eltavel.mercury.client.encode.HeartbeatEncode;
import com.eltavel.mercury.client.pojo.CustomProtocol;
import com.eltavel.mercury.client.task.AppHeartBeatCheckTask;
import com.eltavel.mercury.client.utils.ApplicationMsgMap;

import io.netty.buffer.ByteBuf;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.jupiter.api.Assertions.*;

/**
 * 启动 stubs/HeartbeatServer.java 和客户端，跑完整的心跳流程
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HeartbeatClientApplicationTests {

    private static final BlockingQueue<String> SERVER_LINES = new LinkedBlockingQueue<>();
    private static Process server;
    private static ConfigurableApplicationContext context;
    private static String id;

    @BeforeAll
    static void start() throws Exception {
        int port;
        // Binding port 0 picks a free port, which is released so the server process can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Runs the JDK's java launcher on a source file relative to the working directory. Stderr
        // is merged into stdout so errors also reach the queue.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/HeartbeatServer.java", String.valueOf(port)).redirectErrorStream(true).start();
        // A daemon thread drains the output so the child never blocks on a full pipe and the JVM
        // can exit without joining the thread.
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(server.getInputStream()))
                .lines().forEach(SERVER_LINES::add));
        reader.setDaemon(true);
        reader.start();
        context = SpringApplication.run(HeartbeatClientApplication.class, "--netty.server.port=" + port);
        // Server lines and map keys are matched against this name, so the heartbeat bean's id must
        // equal it.
        id = context.getEnvironment().getProperty("spring.application.name");
    }

    @AfterAll
    static void stop() {
        context.close();
        server.destroy();
    }

    private static String awaitLine(String prefix, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        String line;
        // Non-matching lines are consumed and dropped. The timeout shrinks to the time remaining,
        // and a non-positive timeout returns null at once when the queue is empty.
        while ((line = SERVER_LINES.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (line.startsWith(prefix)) {
                return line;
            }
        }
        return null;
    }

    @Test
    @Order(1)
    void startConnects() throws Exception {
        assertNotNull(awaitLine("connected", 5));
    }

    @Test
    @Order(2)
    void heartbeatIsDecodedAndReplyRecorded() throws Exception {
        // Allows 15 seconds for the writer-idle heartbeat to fire after connecting.
        assertNotNull(awaitLine("heartbeat id=" + id + " content=", 15));
        // Polls up to 50 × 100 ms = 5 s for the reply timestamp to appear.
        for (int i = 0; i < 50 && ApplicationMsgMap.get(id) == null; i++) {
            Thread.sleep(100);
        }
        long age = System.currentTimeMillis() - Long.parseLong(ApplicationMsgMap.get(id));
        assertTrue(age >= 0 && age < 5000);
    }

    @Test
    @Order(3)
    void checkReconnectsOnlyWhenReplyIsStale() throws Exception {
        AppHeartBeatCheckTask task = context.getBean(AppHeartBeatCheckTask.class);
        // A reply 25 s old must not reconnect, so no new "connected" line may appear within 2 s.
        ApplicationMsgMap.put(id, String.valueOf(System.currentTimeMillis() - 25000));
        task.checkApplicationStatus();
        assertNull(awaitLine("connected", 2));
        // A reply 32 s old must reconnect, which puts the staleness threshold between these two
        // ages.
        ApplicationMsgMap.put(id, String.valueOf(System.currentTimeMillis() - 32000));
        task.checkApplicationStatus();
        String first = awaitLine("connected", 5);
        assertNotNull(first);
        // A second check must make the server close the connection the first reconnect opened,
        // matched by its remote address.
        task.checkApplicationStatus();
        assertEquals(first.replace("connected", "closed"), awaitLine("closed", 5));
    }

    @Test
    @Order(4)
    void shutdownClearsMap() {
        // Seeding an entry proves that closing the context empties the map.
        ApplicationMsgMap.put(id, "0");
        context.close();
        assertTrue(ApplicationMsgMap.getMAP().isEmpty());
    }

    @Test
    void encoderWritesByteLengthBeforeEachField() {
        EmbeddedChannel channel = new EmbeddedChannel(new HeartbeatEncode());
        channel.writeOutbound(new CustomProtocol("a", "心跳"));
        ByteBuf frame = channel.readOutbound();
        // Expected layout: int 1, byte 'a', int 6, then the six UTF-8 bytes of the two-character
        // content, with nothing after.
        assertEquals(1, frame.readInt());
        assertEquals('a', frame.readByte());
        assertEquals(6, frame.readInt());
        assertEquals("心跳", frame.readCharSequence(6, StandardCharsets.UTF_8));
        assertFalse(frame.isReadable());
    }
}
