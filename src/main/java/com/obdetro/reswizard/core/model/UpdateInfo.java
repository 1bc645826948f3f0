/*
 * Jackson maps the update-check JSON into these public fields: status and msg at the top, and
 * under data the app update and the list of package updates. Unknown fields are skipped at both
 * levels.
 */
package com.obdetro.reswizard.core.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.evsafen.sdk.update.NewAppInfo;

import java.util.List;

/** The answer of the update server's /app/version/check; status 0 is success. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdateInfo {
    public int status;
    public String msg;
    public Data data;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Data {
        public NewAppInfo appUpdateInfo;
        public List<Package> packageUpdateInfo;
    }
}
