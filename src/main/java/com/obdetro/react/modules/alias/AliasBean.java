package com.obdetro.react.modules.alias;

/**
 * The body of a bind or unbind request: the app's pid, the device's gid, the alias and the time
 * of the call in milliseconds.
 */
public class AliasBean {
    public final String pid;
    public final String gid;
    public final String alias;
    /**
     * Milliseconds, as the caller gives it; nothing here checks it.
     */
    public final long time;

    public AliasBean(String pid, String gid, String alias, long time) {
        this.pid = pid;
        this.gid = gid;
        this.alias = alias;
        this.time = time;
    }
}
