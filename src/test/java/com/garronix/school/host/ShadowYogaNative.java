package com.garronix.school.host;

import com.facebook.yoga.YogaNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The host's part for Yoga, React Native's native layout engine: configs and nodes get handles,
 * and every other call does nothing (the host lays nothing out; views keep the sizes Android gives).
 */
@Implements(YogaNative.class)
public class ShadowYogaNative {
    /**
     * One counter serves configs and nodes alike, so no two handles are equal; the first handle is
     * 1.
     */
    private static final AtomicLong sHandles = new AtomicLong();

    @Implementation
    protected static long jni_YGConfigNewJNI() {
        return sHandles.incrementAndGet();
    }

    @Implementation
    protected static long jni_YGNodeNewJNI() {
        return sHandles.incrementAndGet();
    }

    @Implementation
    protected static long jni_YGNodeNewWithConfigJNI(long configPointer) {
        // The config pointer is ignored; the node gets a new handle.
        return sHandles.incrementAndGet();
    }

    @Implementation
    protected static long jni_YGNodeCloneJNI(long nativePointer) {
        // A clone gets its own new handle; nothing is taken over from nativePointer.
        return sHandles.incrementAndGet();
    }
}
