/*
 * Reads a log file fully into memory, decodes it with the native xlogBlockDecode into one JSON
 * string per block, and returns each block's log_id in decoded order.
 */
package com.evsafen.ms.uelogserver.service;

import java.io.File;

import okio.BufferedSource;
import okio.Okio;

import org.json.JSONObject;

public class UeLogService {
    private static native String[] xlogBlockDecode(byte[] cyrpt, int cryptLength);

    public static int[] getLogIds(String filePath) {
        try (BufferedSource bufferedSource = Okio.buffer(Okio.source(new File(filePath)))) {
            byte[] src = bufferedSource.readByteArray();
            String[] logs = xlogBlockDecode(src, src.length);
            int[] ints = new int[logs.length];
            for (int i = 0; i < logs.length; i++) {
                JSONObject jsonObject = new JSONObject(logs[i]);
                ints[i] = jsonObject.getInt("log_id");
            }
            return ints;
        } catch (Exception e) {
            // Any read, decode or JSON error (including a block without log_id) ends the method
            // with null rather than a partial array.
            e.printStackTrace();
        }
        return  null;

    }


}
