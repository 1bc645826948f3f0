/*
 * Holds one project's log settings: a print-enabled flag plus a tag-to-enabled map, and is
 * Serializable.
 */
package com.obdetro.react.devsupport.log;

import java.io.Serializable;
import java.util.Map;

public interface LogSettings extends Serializable {
    boolean isCanPrintLog();

    void setCanPrintLog(boolean isCanPrintLog);

    void setLogFilterMap(Map<String,Boolean> mFilterMap);

    Map<String,Boolean> getLogFilterMap();
}
