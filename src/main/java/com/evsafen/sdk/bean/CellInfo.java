/*
 * Plain holder of mcc, mnc, lac and cid, with no behavior.
 */
package com.evsafen.sdk.bean;

public class CellInfo {
    public String mcc;
    public String mnc;
    public int lac;
    public int cid;
}
