/*
 * Starts the Spring Boot context for the heartbeat client, which SpringBeanFactory needs before
 * handlers can look up beans.
 */
package com.eltavel.mercury.client;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 客户端启动类
 */
@SpringBootApplication
public class HeartbeatClientApplication {

    public static void main(String[] args) {
        SpringApplication.run(HeartbeatClientApplication.class, args);
    }
}
