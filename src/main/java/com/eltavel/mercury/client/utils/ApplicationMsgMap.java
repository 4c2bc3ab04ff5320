/*
 * Holds a static, process-wide map from client id to a timestamp string. getMAP returns the live
 * map itself, so callers iterate and clear the same instance.
 */
package com.eltavel.mercury.client.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 通过Map来存放服务端中客户端的标识和对应的创建时间
 */
public class ApplicationMsgMap {

    private static Map<String,String> MAP = new HashMap<>(16);

    public static void put(String id,String val){
        MAP.put(id,val);
    }

    public static String get(String id){
        return MAP.get(id);
    }

    public static Map<String, String> getMAP() {
        return MAP;
    }
    public static void clear(){
        MAP.clear();
    }
}
