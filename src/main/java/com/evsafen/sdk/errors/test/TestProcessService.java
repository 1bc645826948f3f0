/*
 * After a 15-second sleep on the IntentService worker thread, throws an uncaught
 * NullPointerException; an interrupt during the sleep skips the throw.
 */
package com.evsafen.sdk.errors.test;

import android.app.IntentService;
import android.content.Intent;

public class TestProcessService extends IntentService {


    public TestProcessService() {
        super("testService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            Thread.sleep(15*1000);
            throw new NullPointerException("");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
