package com.garronix.pushcenter;

/**
 * 消息拦截器
 */
public interface LogInterceptor {
    //true拦截后不在repotor重记录
    boolean interceptor(int type, String pushType, Message message);
}
