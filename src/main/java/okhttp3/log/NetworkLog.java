/*
 * Holds one request's URL, result and per-phase timings (DNS lookup, socket connect, SSL, write,
 * header read). toString renders them together with the device's current network details, and a
 * static registry passes finished records to listeners. Times are epoch milliseconds passed to
 * DateFormatUtil, and durations are printed as raw numbers. Registration and dispatch both lock on
 * sLock.
 */
package okhttp3.log;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public class NetworkLog
{
    public static boolean LOG = false;

    public String mUrl;
    public int mCode;
    /**
     * When this is non-null, toString prints it in place of the response code.
     */
    public String mErrorMsg;
    public long requestStartTime;
    public long requestEndTime;

    /**
     * Each phase has a start time and a duration. A start time of zero or less prints as "-".
     */
    public long mDnsLookupStartTime;
    public long mDnsLookupDuration;

    public long mSocketConnectStartTime;
    public long mSocketConnectStartDuration;

    public long mSslConnectStartTime;
    public long mSslConnectDuration;

    public long mSocketWriteTime;
    public long mSocketWriteDuration;

    public long mReadHeaderTime;
    public long mReadHeaderDuration;

    /**
     * Shared by all instances and modified or iterated only while holding sLock.
     */
    private static List<OnRequestFinishListener> sListeners = new ArrayList<>();
    public final static Object sLock = new Object();

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("url=").append(mUrl)
                .append(", ")
                .append(mErrorMsg == null ? "code=" + mCode : "errMsg=" + mErrorMsg)
                .append(", startTime=").append(DateFormatUtil.formatData(requestStartTime))
                .append(", dns=").append(DateFormatUtil.formatData(mDnsLookupStartTime)).append("_").append(mDnsLookupDuration)
                .append(", connect=").append(DateFormatUtil.formatData(mSocketConnectStartTime)).append("_").append(mSocketConnectStartDuration)
                .append(mSslConnectStartTime == 0 ? "" : ", ssl=" + DateFormatUtil.formatData(mSslConnectStartTime) + "_" + mSslConnectDuration)
                .append(", write=").append(DateFormatUtil.formatData(mSocketWriteTime)).append("_").append(mSocketWriteDuration)
                .append(", readHeader=").append(DateFormatUtil.formatData(mReadHeaderTime)).append("_").append(mReadHeaderDuration)
                .append(", endTime=").append(DateFormatUtil.formatData(requestEndTime))
                .append(", total_duration= ").append((requestEndTime - requestStartTime)).append("ms, [")
                .append(getCurrentNetEnvironment()).append("]");
        return sb.toString();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private String getCurrentNetEnvironment()
    {
        StringBuilder sb = new StringBuilder();
        // Reads the current network state from the application context at formatting time, not at
        // request time.
        Context context = ApplicationUtil.getApplication().getApplicationContext();
        String net = NetworkUtils.getCurrentNetType(context);
        // An empty network type is printed as "null", and the method returns before any address
        // lookups.
        sb.append("netType=").append(net.equals("") ? "null" : net);
        if (net.equals(""))
        {
            return sb.toString();
        }
        sb.append(" ip=").append(NetworkUtils.getIpAddress(true));
        sb.append(" dns=").append(NetworkUtils.list2String(NetworkUtils.getDNS(context)));
        sb.append(" subnetMask=").append(NetworkUtils.getSubnetMask(context));
        sb.append(" gateway=").append(NetworkUtils.list2String(NetworkUtils.getGateway(context)));
        // Adds SSID, BSSID and signal strength only when the network type is exactly "WiFi".
        if ("WiFi".equals(net))
        {
            sb.append(" ssid=").append(NetworkUtils.getSSID(context));
            sb.append(" bssid=").append(NetworkUtils.getBSSID(context));
            sb.append(" rssi=").append(NetworkUtils.getRssi(context));
        }
        return sb.toString();
    }

    /**
     * Resets only the phase timings. URL, code, error message and the request start and end times
     * keep their values.
     */
    public void clearPriorData()
    {
        mDnsLookupStartTime = 0;
        mDnsLookupDuration = 0;
        mSocketConnectStartTime = 0;
        mSocketConnectStartDuration = 0;
        mSslConnectStartTime = 0;
        mSslConnectDuration = 0;
        mSocketWriteTime = 0;
        mSocketWriteDuration = 0;
        mReadHeaderTime = 0;
        mReadHeaderDuration = 0;
    }

    public static void addOnRequestFinishListener(OnRequestFinishListener listener)
    {
        synchronized (sLock)
        {
            // Does not check for duplicates, so a listener added twice is called twice per
            // dispatch.
            sListeners.add(listener);
        }
    }

    public static void dispatchOnRequestFinishListener(NetworkLog log)
    {
        synchronized (sLock)
        {
            // Calls listeners in registration order on the dispatching thread while holding sLock.
            // A registration from another thread waits until the dispatch finishes.
            for (OnRequestFinishListener l : sListeners)
            {
                l.onRequestFinishListener(log);
            }
        }
    }

    public interface OnRequestFinishListener
    {
        void onRequestFinishListener(NetworkLog log);
    }
}
