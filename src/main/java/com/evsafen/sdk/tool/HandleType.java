package com.evsafen.sdk.tool;

/**
 * Kinds of wmonitor metric, each with the text the metric's JSON carries as handleType.
 */
public enum HandleType {
    /**
     * The JSON carries desc, not name(); here the two are the same text.
     */
    Gauge("Gauge"),
    Counter("Counter"),
    Stats("Stats");

    private final String desc;

    HandleType(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
