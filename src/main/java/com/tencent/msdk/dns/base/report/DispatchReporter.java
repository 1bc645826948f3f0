/*
 * Report handler that passes the id, key and map to ReportSender.send and returns its success
 * flag.
 */
package com.tencent.msdk.dns.base.report;

import java.util.Map;

final class DispatchReporter extends ReporterBase {
    @Override
    boolean deliver(int id, String key, Map<String, String> map) {
        return ReportSender.send(id, key, map);
    }
}
