/*
 * Fans connectivity-change broadcasts out to listeners kept in one static list.
 * registerNetChangeListener creates the list on first use and appends under sLock. For the
 * connectivity action only, onReceive takes the same lock, reads the current network type once and
 * passes that string to each listener in registration order.
 */
package com.evsafen.sdk.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evsafen.sdk.utils.Log;
import com.evsafen.sdk.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public class NetBroadcastReceiver extends BroadcastReceiver {
    public static final String TAG = "NetBroadcastReceiver";
    public static final String NET_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

    /**
     * Guards mListeners; listeners are called while it is held.
     */
    public static final byte[] sLock = new byte[0];

    @Override
    public void onReceive(Context context, Intent intent) {
        //如果相等的话就说明网络状态发生了变化
        if (NET_CHANGE_ACTION.equals(intent.getAction())) {
            synchronized (sLock) {
                // With no listeners the network type is not even looked up.
                if (mListeners == null || mListeners.size() <= 0) {
                    return;
                }
                final String netWorkStates = NetworkUtils.getCurrentNetType(context);
                Log.e(TAG, "Network environment changed to " + netWorkStates);
                for (NetworkChangeListener netChangeListener : mListeners) {
                    netChangeListener.onNetworkChange(netWorkStates);
                }
            }
        }
    }

    public interface NetworkChangeListener {
        void onNetworkChange(String netWorkStates);
    }

    private static List<com.evsafen.sdk.network.NetBroadcastReceiver.NetworkChangeListener> mListeners;


    public static void registerNetChangeListener(com.evsafen.sdk.network.NetBroadcastReceiver.NetworkChangeListener listener) {
        synchronized (sLock) {
            if (mListeners == null) {
                mListeners = new ArrayList<com.evsafen.sdk.network.NetBroadcastReceiver.NetworkChangeListener>(1);
            }
            // Duplicates are not filtered: a listener added twice is called twice per broadcast.
            mListeners.add(listener);
        }
    }
}
