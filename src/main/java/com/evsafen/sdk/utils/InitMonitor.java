/*
 * Holds one shared instance whose step-logging methods take a step and an optional long value but
 * have empty bodies. The Step enum's constructor keeps neither its label nor its limit.
 */
package com.evsafen.sdk.utils;

public class InitMonitor {
    private static final InitMonitor instance = new InitMonitor();

    public static InitMonitor inst() {
        return instance;
    }


    public void startLog(Step step) {
    }

    public void startLog(Step step, long m) {

    }

    public void endLog(Step step) {

    }

    public enum Step {
        INIT_BAIDU("", 0L);

        Step(String value, long maxUsed) {
        }
    }
}
