/*
 * Keeps one process-wide list of download listeners and offers each download to them in the order
 * they were added. It stops at the first listener that returns true to claim the download. The
 * return value tells the caller whether any listener handled it.
 */
package com.obdetro.react.views.webview;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class WebviewDownloadManager {
  public interface Listener {
    boolean onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength);
  }

  private static WebviewDownloadManager instance = new WebviewDownloadManager();
  /**
   * Iteration works on a snapshot, so listeners added or removed during a dispatch only take
   * effect on the next call.
   */
  private CopyOnWriteArrayList<Listener> list = new CopyOnWriteArrayList<>();

  private WebviewDownloadManager() {
  }

  public static WebviewDownloadManager inst() {
    return instance;
  }

  public boolean onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
    Iterator<Listener> iterator = list.iterator();
    while (iterator.hasNext()) {
      if (iterator.next().onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength)) {
        return true;
      }
    }
    // Also reached when no listeners are registered.
    return false;
  }

  public void addListener(Listener l) {
    list.add(l);
  }

  public void removeListener(Listener l) {
    list.remove(l);
  }
}
