package com.garronix.c;

import java.util.HashMap;
import java.util.Map;

/**
 * What a push channel tells about its registration, e.g. channel "HW_PUSH" with "key_regid".
 */
public class PushInfo {
    private String channel;
    /**
     * One value per key: putting a key again replaces its value, and get returns null for an
     * unknown key.
     */
    private final Map<String, String> values = new HashMap<>();

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public String get(String key) {
        return values.get(key);
    }
}
