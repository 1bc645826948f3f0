/*
 * A single background HandlerThread named "cutAndRoll" moves queued beans from CRDataManager into
 * files. init starts the thread and posts a self-rescheduling poll, which runs again after 100 ms
 * when it stored a bean and after 2000 ms when the queue was empty. doSave posts one extra drain
 * step outside that cycle. init must run before doSave, because mHandler stays null until then.
 */
package com.evsafen.sdk.cutandroll;

import android.os.Handler;
import android.os.HandlerThread;

import com.evsafen.sdk.uelog.UELogHelper;

class CRWorker extends HandlerThread{
    private static final String TAG = CRWorker.class.getName();

    private static final int DELAY_ON_NO_DATA = 2000;
    private static final int DELAY_ON_HAS_DATA = 100;

    private static CRWorker mCRWorker = new CRWorker("cutAndRoll");

    private Handler mHandler;
    private Runnable mRunnable;
    private Runnable mRunnableNoCyecle;

    private CRWorker(String name) {
        super(name);
    }

    public static CRWorker getInstance(){
        return mCRWorker;
    }


    public void init(){
        // start() must come before getLooper(), which waits until the thread's looper exists.
        start();
        mHandler = new Handler(getLooper());
        mRunnable = new Runnable() {
            @Override
            public void run() {
                CRDataBean dataBean = CRDataManager.createDataManager().getNextData();
                if (dataBean == null){
                    mHandler.postDelayed(mRunnable, DELAY_ON_NO_DATA);
                }else{
                    saveData(dataBean);
                    mHandler.postDelayed(mRunnable, DELAY_ON_HAS_DATA);
                }
            }
        };
        mHandler.post(mRunnable);
        mRunnableNoCyecle = new Runnable() {
            @Override
            public void run() {
                CRDataBean dataBean = CRDataManager.createDataManager().getNextData();
                if (dataBean != null){
                    saveData(dataBean);
                }
            }
        };
    }

    /**
     * Handles at most one bean per call, on the worker thread.
     */
    void doSave(){
        mHandler.post(mRunnableNoCyecle);
    }

    /**
     * The bean leaves the queue only when saveData returns non-zero. On 0 it stays queued, and the
     * next poll picks it up again.
     */
    private static void saveData(CRDataBean dataBean){
        int file = CRFileSystem.createFileSystem(UELogHelper.ctx.context).saveData(dataBean);
        if (file == 0){
            return;
        }
        CRDataManager.createDataManager().removeData(dataBean);
    }
}
