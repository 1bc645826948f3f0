/*
 * Jackson-mapped response of an update check: a status, a success flag, a message, and a nested
 * SoInfo with the offered version, its download URL, checksum and update flags. Unknown JSON
 * properties are ignored at both levels, so extra server fields do not break parsing.
 */
package com.evsafen.soupdate.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * <p>SO升级结果</p>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SoUpdateResult implements Serializable {
    private static final long serialVersionUID =  1L;
    public int status;
    public boolean ret;
    public String msg;
    /**
     * Stays null when the JSON has no data object, so read ret or status before using it.
     */
    public SoInfo data;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SoInfo implements Serializable {
        private static final long serialVersionUID =  1L;
        public int vid;
        public String version;
        public String pid;
        public boolean deprecated;
        public boolean forceUpdate;
        public boolean updateByNative;
        public String updateUrl;
        public String checksum;
        public long serverTime;
        public String updateMessage;
        public boolean gray;
    }
}
