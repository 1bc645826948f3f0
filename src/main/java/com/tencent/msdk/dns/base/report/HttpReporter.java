/*
 * Report handler that sends the key and map through HttpReportSender.send and ignores the id.
 */
package com.tencent.msdk.dns.base.report;

import java.util.Map;

final class HttpReporter extends ReporterBase {
    @Override
    boolean deliver(int id, String key, Map<String, String> map) {
        return HttpReportSender.send(key, true, 0L, -1L, map, true);
    }
}
