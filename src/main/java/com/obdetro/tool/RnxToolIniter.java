/*
 * Holds one global switch, backTimerEnable, false until code sets it.
 */
package com.obdetro.tool;

public class RnxToolIniter {

    public static boolean backTimerEnable = false;


}
