/*
 * Defines the Spring bean heartBeat, a CustomProtocol built from the application name and the
 * current time in milliseconds. With the default singleton scope, that timestamp is taken once,
 * when the bean is created.
 */
package com.eltavel.mercury.client.config;

import com.eltavel.mercury.client.pojo.CustomProtocol;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 心跳配置
 */
@Configuration
public class HeartBeatConfig {

    /**
     * 客户端标识
     */
    @Value("${spring.application.name}")
    public String id;

    @Bean("heartBeat")
    public CustomProtocol heartBeat(){
        System.out.println("get heartBeat: "+id);
        return  new CustomProtocol(id, String.valueOf(System.currentTimeMillis()));
    }
}
