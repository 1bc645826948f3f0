/*
 * Immutable bus message pairing an int type with a payload; one-argument events carry the NO_DATA
 * sentinel rather than null, and toString shows the description KeyGenerator stored for the type.
 */
package com.evsafen.sdk.rxbus;

public class RxEvent {
    public final static Object NO_DATA = new Object();

    public final int type;
    public final Object data;

    public RxEvent(int type) {
        this.type = type;
        this.data = NO_DATA;
    }


    public RxEvent(int type, Object data) {
        this.type = type;
        this.data = data;
    }

    @Override
    public String toString() {
        String desc = KeyGenerator.getDescription(this.type);
        return "t:" + desc + "\td:" + data;
    }
}
