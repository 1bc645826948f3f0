/*
 * Download callbacks: start values, progress values, then final result and status.
 */
package com.evsafen.sdk.update;

public interface DownloadListener {
    public void onPreDownload(String... values);
    public void onUpdateDownload(Integer... values);
    public void onPostDownload(String result, int status);
}
