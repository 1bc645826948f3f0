/*
 * Shares a single Jackson ObjectMapper; the public field and getObjectMapper return the same
 * instance.
 */
package com.evsafen.sdk.uelogutil;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * 全局Mapper
 */
public class ULObjectMapperProvider {

    public static final ObjectMapper sObjectMapper = new ObjectMapper();

    public static ObjectMapper getObjectMapper() {
        return sObjectMapper;
    }
}
