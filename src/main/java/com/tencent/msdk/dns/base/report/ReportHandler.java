/*
 * Contract for a report sink; ReportDispatcher logs a false return as a failed report.
 */
package com.tencent.msdk.dns.base.report;

import java.util.Map;

public interface ReportHandler {
    boolean report(int id, String key, Map<String, String> map);
}
