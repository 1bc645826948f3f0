package com.evsafen.sdk.uelog.bean;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A log upload task from the server: upload the local logs written between startTime and endTime
 * (epoch milliseconds).
 */
public class UploadTaskInfo {
    private String taskId;
    private long startTime;
    private long endTime;

    /**
     * Entries that are not objects are skipped.
     */
    public static ArrayList<UploadTaskInfo> fromJsonArray(JSONArray array) {
        ArrayList<UploadTaskInfo> tasks = new ArrayList<>();
        // A null array gives an empty list.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json != null) {
                UploadTaskInfo task = new UploadTaskInfo();
                // Missing fields become an empty taskId and 0 times; such entries are still kept.
                task.taskId = json.optString("taskId");
                task.startTime = json.optLong("startTime");
                task.endTime = json.optLong("endTime");
                tasks.add(task);
            }
        }
        return tasks;
    }

    public String getTaskId() {
        return taskId;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }
}
