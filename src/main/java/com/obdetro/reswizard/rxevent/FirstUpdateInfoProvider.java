/*
 * Detects when the first update round ends and then runs listeners that waited for it. The
 * singleton's observer sets a count of pending downloads from the first request info and
 * decrements it on each download success or failure. A request failure zeroes the count. When the
 * count reaches zero or below, the first-update flag drops for good, and queued listeners run on a
 * runnable posted through QPIOUtils. Listeners added after that point are called at once on the
 * caller's thread.
 */
package com.obdetro.reswizard.rxevent;

import com.obdetro.reswizard.core.OnPackageUpdateObserver;
import com.obdetro.reswizard.core.QPIOUtils;
import com.obdetro.reswizard.core.model.Package;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 获取首次更新结束的时机
 */
public class FirstUpdateInfoProvider {
    private static FirstUpdateInfoProvider instance = new FirstUpdateInfoProvider();

    /**
     * Goes false once and is never set back to true, so checkAndDispatch dispatches the queued
     * listeners at most once.
     */
    private boolean inFirstUpdate = true;
    /**
     * Example: request info with 3 update packages sets 3, and the third download result brings it
     * to 0 and triggers dispatch. A null or empty update set leaves or sets 0, so dispatch happens
     * right away.
     */
    private int downloadCount = 0;
    private List<FirstUpdateFinishLisener> lisenerList = new CopyOnWriteArrayList<>();
    private FirstUpdateInfoProvider(){

    }

    public static FirstUpdateInfoProvider getInstance(){
        return instance;
    }

    public OnPackageUpdateObserver observer=new OnPackageUpdateObserver() {
        @Override
        public void onSendUpdateRequestFailure(final String errorMsg) {
            // A failed request means nothing will be downloaded, so zeroing the count ends the
            // first update on this call.
            downloadCount=0;
            checkAndDispatch();

        }
        @Override
        public void onReceiveRequestInfo(Collection<Package> allPackage, Collection<Package> updatePackage, String densityScale) {
            //需要更新的包的数量就是需要下载的数量
            if(updatePackage!=null){
                downloadCount=updatePackage.size();
            }
            checkAndDispatch();

        }
        @Override
        public void onDownloadSuccess(Package pkg) {
            downloadCount--;
            checkAndDispatch();
        }

        @Override
        public void onDownloadFailure(Package aPackage, String errorMsg) {
            downloadCount--;
            checkAndDispatch();
        }
        @Override
        public String getName() {
            return "FirstUpdateInfoProvider";
        }

    };

    //第一次更新完成的时机是：请求数据，并且所有的需要更新的包下载完毕
    private void checkAndDispatch() {
        if(!inFirstUpdate){
            return;
        }
        if(downloadCount<=0){
            inFirstUpdate=false;
        }
        if(!inFirstUpdate){
            //在子线程执行回调
            Runnable runnable=new Runnable() {
                @Override
                public void run() {
                    for(FirstUpdateFinishLisener lisener:lisenerList){
                        lisener.onFirstUpdateFinished();
                    }
                    // Cleared after the loop so each queued listener is notified only once. Later
                    // listeners bypass the list.
                    lisenerList.clear();
                }
            };
            QPIOUtils.post(runnable);
        }
    }





    /**
     * Sticky: a listener added after the first update has ended is invoked synchronously on the
     * calling thread rather than stored.
     */
    public void addFirstUpdateListenerWithStick(FirstUpdateFinishLisener lisener){
        if(inFirstUpdate){
            lisenerList.add(lisener);
        }else{
            //第一次更新已经完成
            lisener.onFirstUpdateFinished();

        }
    }

    public interface FirstUpdateFinishLisener{
        void onFirstUpdateFinished();
    }


}
