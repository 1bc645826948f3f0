/*
 * Declares one static method, assertBranch, whose body does nothing when called.
 */
package com.evsafen.sdk.uelog;

public class JSUelogBranch {

    public static void assertBranch() {
    }
}
