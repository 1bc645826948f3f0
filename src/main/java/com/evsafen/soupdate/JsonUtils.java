package com.evsafen.soupdate;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.evsafen.sdk.utils.ObjectMapperProvider;

/**
 * JSON text of the update models for the logs.
 */
public class JsonUtils {

    /**
     * "null" for null; the error text when the object cannot be written.
     */
    public static String toJsonString(Object object) {
        try {
            return ObjectMapperProvider.getObjectMapper().writeValueAsString(object);
        } catch (JsonProcessingException e) {
            // A writing error comes back as its text instead of being thrown.
            return e.toString();
        }
    }
}
