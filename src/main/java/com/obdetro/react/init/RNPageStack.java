/*
 * Records, for each activity, which project and page paths it shows, and builds a page list for
 * the current activity stack. Entries live in a SparseArray keyed by the ActivityStackUtil unique
 * key, and every public method is synchronized on the instance. Each record call creates the entry
 * if needed and then prunes entries whose key no longer matches a live activity. getAllPages walks
 * the live activities in the order getActivityHolders returns them and turns each into one or more
 * PageItems.
 */
package com.obdetro.react.init;

import android.app.Activity;
import android.util.SparseArray;

import com.evsafen.sdk.utils.ActivityStackUtil;

import java.util.ArrayList;
import java.util.List;

public class RNPageStack {
    private static final String TAG = "RNPageStack";
    private static final boolean ENABLE_LOG = false;

    private static final RNPageStack INSTANCE = new RNPageStack();

    public static RNPageStack inst() {
        return INSTANCE;
    }

    private RNPageStack() {
    }

    /**
     * Keyed by ActivityHolder.uniqueKey; only getPageInfo and syn change it.
     */
    private SparseArray<PageInfo> pageMap = new SparseArray<>();

    public static class PageInfo {
        public String projectID;
        public List<String> pages;

        @Override
        public String toString() {
            return "PageInfo{" +
                    "projectID='" + projectID + '\'' +
                    ", pages=" + pages +
                    '}';
        }
    }

    public static class PageItem {
        public final String projectId;
        public final String name;
        public final int tag;
        public final String vcName;

        public PageItem(String projectID, String pagePath, int tag, String vcName) {
            this.projectId = projectID;
            this.name = pagePath;
            this.tag = tag;
            this.vcName = vcName;
        }
    }

    /**
     * Activities that ActivityStackUtil does not know about are ignored.
     */
    public synchronized void recordProjectId(Activity activity, String projectID) {
        ActivityStackUtil.ActivityHolder ah = ActivityStackUtil.getHolder(activity);
        if (ah == null) return;
        recordProjectId(ah.uniqueKey, projectID);
    }

    public synchronized void recordProjectId(int uniqueKey, String projectID) {
        PageInfo pageInfo = getPageInfo(uniqueKey);
        pageInfo.projectID = projectID;
    }

    public synchronized void recordPages(Activity activity, List<String> pages) {
        ActivityStackUtil.ActivityHolder ah = ActivityStackUtil.getHolder(activity);
        if (ah == null) return;
        recordPages(ah.uniqueKey, pages);
    }

    public synchronized void recordPages(int uniqueKey, List<String> pages) {
        PageInfo pageInfo = getPageInfo(uniqueKey);
        pageInfo.pages = pages;
    }

    /**
     * For each live activity: with no entry or no projectID, it yields one "native" item named
     * after the activity class. With a projectID but no pages, it yields one item named after the
     * class. Otherwise it yields one item per page, so projectID "shop" with pages [a, b] gives
     * two items with the same tag.
     */
    public synchronized List<PageItem> getAllPages() {
        List<PageItem> result = new ArrayList<>();
        List<ActivityStackUtil.ActivityHolder> activityHolders = ActivityStackUtil.getActivityHolders();
        for (ActivityStackUtil.ActivityHolder ah : activityHolders) {
            PageInfo pageInfo = pageMap.get(ah.uniqueKey);
            if (pageInfo != null && pageInfo.projectID != null) {
                if (pageInfo.pages == null || pageInfo.pages.size() == 0) {
                    result.add(new PageItem(pageInfo.projectID, ah.clazz.getSimpleName(), ah.uniqueKey, ah.clazz.getSimpleName()));
                } else {
                    for (String page : pageInfo.pages) {
                        result.add(new PageItem(pageInfo.projectID, page, ah.uniqueKey, ah.clazz.getSimpleName()));
                    }
                }
            } else {
                result.add(new PageItem("native", ah.clazz.getSimpleName(), ah.uniqueKey, ah.clazz.getSimpleName()));
            }
        }

        return result;
    }

    /**
     * The array itself is new, but the PageInfo objects are the same instances, so a change to one
     * shows in both.
     */
    public synchronized SparseArray<PageInfo> getRawPageInfo() {
        SparseArray<PageInfo> copy = new SparseArray<>(pageMap.size());
        for (int i = 0; i < pageMap.size(); i++) {
            copy.put(pageMap.keyAt(i), pageMap.valueAt(i));
        }
        return copy;
    }

    // 同步 ActivityStack
    private void syn() {
        List<ActivityStackUtil.ActivityHolder> activityHolders = ActivityStackUtil.getActivityHolders();
        // The key the next activity will receive is kept, so an entry recorded for it before the
        // activity registers survives pruning.
        int currentKey = ActivityStackUtil.getNextUniquekey();
        for (int i = 0; i < pageMap.size(); i++) {
            int key = pageMap.keyAt(i);
            if (currentKey != key) {
                boolean find = false;
                for (ActivityStackUtil.ActivityHolder ah : activityHolders) {
                    if (ah.uniqueKey == key) {
                        find = true;
                        break;
                    }
                }
                if (!find) {
                    pageMap.remove(key);
                }
            }
        }
    }

    /**
     * Creates the entry on first use, then prunes stale keys before returning it.
     */
    private PageInfo getPageInfo(int uniqueKey) {
        PageInfo pageInfo = pageMap.get(uniqueKey);
        if (pageInfo == null) {
            pageInfo = new PageInfo();
            pageMap.put(uniqueKey, pageInfo);
        }

        syn();

        return pageInfo;
    }
}
