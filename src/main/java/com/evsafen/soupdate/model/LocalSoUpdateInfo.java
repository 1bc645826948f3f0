/*
 * Serializable holder for a version id and checksum, plus a string key constant that names this
 * record.
 */
package com.evsafen.soupdate.model;

import java.io.Serializable;

/**
 * <p>SO升级相关初始参数</p>
 */
public class LocalSoUpdateInfo implements Serializable {
    private static final long serialVersionUID =  1L;
    public static final String LOCAL_SO_UPDATE_INFO_KEY = "LocalSoUpdateInfoKey";

    public int vid;
    public String checksum;
}
