/*
 * Sends a report to every handler that ReporterRegistry lists for a type, in list order. A false
 * result is only logged, and the later handlers still run.
 */
package com.tencent.msdk.dns.base.report;

import com.tencent.msdk.dns.base.logging.Logger;

import java.util.List;
import java.util.Map;

public final class ReportDispatcher {

    public static void dispatch(int type, int id, String key, Map<String, String> map) {
        dispatchTo(ReporterRegistry.getReporters(type), id, key, map);
    }

    private static void dispatchTo(List<ReportHandler> list, int id, String key, Map<String, String> map) {
        for (ReportHandler r : list) {
            boolean result = r.report(id, key, map);
            if (!result) {
                Logger.debug(r + " report failed");
            }
        }
    }
}
