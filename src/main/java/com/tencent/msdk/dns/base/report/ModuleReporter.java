/*
 * Report handler that saves the key and map with ReportStore and ignores the id.
 */
package com.tencent.msdk.dns.base.report;

import java.util.Map;

final class ModuleReporter extends ReporterBase {
    @Override
    boolean deliver(int id, String key, Map<String, String> map) {
        return ReportStore.save(key, map);
    }
}
