/*
 * Holds one Jackson ObjectMapper, created at class load and shared by every caller.
 */
package com.evsafen.sdk.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * create objectMapper;
 */
public class ObjectMapperProvider {
    public static final ObjectMapper sObjectMapper = new ObjectMapper();

    public static ObjectMapper getObjectMapper() {
        return sObjectMapper;
    }
}
