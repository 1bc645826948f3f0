/*
 * Recovery screen for an app that keeps crashing. It shows a tip with the app label and a recovery
 * code read from a marker file, asks a version endpoint for a newer build, downloads the package,
 * checks its MD5 and hands it to the installer. Network and file work runs on a private
 * HandlerThread through mHandle, while every UI change goes back to the main thread through
 * postUpdateState and postUpdateProgress, and updateState records the current step in curState. A
 * click on the download button picks its action from curState, so each state decides whether to
 * check again, download or install. Each state change and user action is sent as a wrapped log
 * that carries the recovery code and crash counters, and destroying the activity kills the whole
 * process.
 */
package com.evsafen.sdk.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evsafen.GlobalEnv;
import com.evsafen.GlobalEnvInitHelper;
import com.evsafen.sdk.R;
import com.evsafen.sdk.errors.ErrorStackUtil;
import com.evsafen.sdk.errors.UncaughtExceptionManager;
import com.evsafen.sdk.recovery.FileMap;
import com.evsafen.sdk.recovery.URLCLog;
import com.evsafen.sdk.utils.HandlerProvider;
import com.evsafen.sdk.utils.InstallUtil;
import com.evsafen.sdk.utils.MD5Util;
import com.evsafen.standardwormpex.annotation.AcceptPropHelper;
import com.evsafen.standardwormpex.toast.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class RecoveryActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "RecoveryActivity";

    /**
     * Format template whose only %s is filled with pid in checkUpdate.
     */
    public static final String VERSION_CHECK = "https://ms.vendor.example/app/update/versionCheck?pid=%s&gid=prerelease";

    /**
     * Created in the external cache dir, and deleted before each new download.
     */
    public static final String APK_FILE = "recovery_updated.apk";
    /**
     * Key whose non-empty value in the version response is required before any version comparison
     * happens.
     */
    public static final String UPDATE_URL_TAG = "updateUrl";

    /**
     * Values of curState; updateState sets them on the main thread and onClick reads them to
     * choose the button action.
     */
    public static final int STATE_REQUESTING_UPDATE_INFO = 1;
    public static final int STATE_HAS_UPDATE_INFO = 2;
    public static final int STATE_NO_UPDATE_INFO = 3;
    public static final int STATE_DOWNLOADING = 4;
    public static final int STATE_DOWNLOADED = 5;
    public static final int STATE_INSTALLING = 6;
    public static final int STATE_NETWORK_ERROR = 7;
    public static final int STATE_DOWNLOAD_ERROR = 8;
    /**
     * First %s gets the app label, second the recovery code; formatted with Locale.CHINA in
     * onCreate.
     */
    public static final String TIP = "检测到%s连续崩溃，请重新安装！\n设备识别码: %s";

    private ProgressBar progressBar;
    private Button btn_download_app;
    private Button btn_clean_app;
    private TextView tv_tip;
    private TextView tv_back;

    /**
     * Raw body of the version check, written on the worker thread and searched with pickStringInfo
     * rather than parsed as JSON.
     */
    private String updateInfo;
    /**
     * Local version id; lessThan compares it with the server's vid as integers.
     */
    private String vid = null;
    private String pid = null;
    /**
     * Set by the download task; install reuses whatever file it last pointed to.
     */
    private File apkFile;

    private String latest_url;
    /**
     * Posts to the recovery_thread looper, so version checks and downloads run one at a time in
     * posting order.
     */
    private Handler mHandle;

    /**
     * Starts at 0, which matches no case in onClick, so clicks before the first posted state do
     * nothing in the switch.
     */
    private int curState;

    private String recovery_code;
    /**
     * Snapshot of the recovery_marker file, read once in onCreate; log takes its crash counters
     * from here.
     */
    private Map<String, String> mFileMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recovery_activity_layout);

        btn_download_app = (Button) findViewById(R.id.recovery_btn_download_app);
        btn_clean_app = (Button) findViewById(R.id.recovery_btn_clean_app);
        tv_tip = (TextView) findViewById(R.id.recovery_tv_tip);
        tv_back = (TextView) findViewById(R.id.tv_back);
        progressBar = (ProgressBar) findViewById(R.id.recovery_downloading_pb);

        btn_download_app.setOnClickListener(this);
        btn_clean_app.setOnClickListener(this);
        tv_back.setOnClickListener(this);

        // Environment setup comes first, since URLCLog.init and the sVid and sPid reads below
        // depend on it.
        AcceptPropHelper.assign();
        GlobalEnvInitHelper.init(this.getApplication());
        URLCLog.init(this, GlobalEnv.isProduct());

        mFileMap = new FileMap(new File(getFilesDir(), "recovery_marker")).getAll();
        // Falls back to null when the marker has no code, and String.format then shows the word
        // null in the tip.
        recovery_code = FileMap.getString(mFileMap, "recovery_code", null);

        tv_tip.setText(String.format(Locale.CHINA, TIP,
                getString(getApplicationInfo().labelRes),
                recovery_code));

        HandlerThread handlerThread = new HandlerThread("recovery_thread"); //所有耗时操作放在子线程
        handlerThread.start();

        mHandle = new Handler(handlerThread.getLooper());
        vid = GlobalEnvInitHelper.sVid;
        pid = GlobalEnvInitHelper.sPid;     //retrieve pid for request

        // Without a pid the version URL cannot be built, so the screen closes before any request
        // or logcat capture starts.
        if (TextUtils.isEmpty(pid)) {
            Log.e(TAG, "no pid");
            this.finish();
            return;
        }

        // Both calls only queue background work, so onCreate returns at once.
        checkUpdate();
        catchLogcat();
    }

    /**
     * Dumps the events buffer and then the main buffer on a thread from HandlerProvider, sending
     * each dump as its own log with no delay.
     */
    private void catchLogcat() {
        HandlerProvider.newThreadRun(new Runnable() {
            @Override
            public void run() {
                log(UncaughtExceptionManager.exec("logcat -d -v threadtime -b events", 1000, 100000));
                log(UncaughtExceptionManager.exec("logcat -d -v threadtime -b main", 5000, 500000)); //输出不宜过多
            }
        });
    }

    /**
     * Package-private so the dialog listeners can log. Builds one wrapped JSON entry with the
     * recovery code, the fixed tag V2 and both crash counters, which default to 0 when absent from
     * the marker, puts the message under TAG and sends it after delay milliseconds.
     */
    final void log(String m, long delay) {
        JSONObject w = URLCLog.getWrappedLog();
        URLCLog.put(w, "recovery_code", recovery_code);
        URLCLog.put(w, "recovery_version", "V2");
        URLCLog.put(w, "non_bg_death_times",
                FileMap.getInt(mFileMap, "non_bg_death_times", 0));
        URLCLog.put(w, "non_stop_crash_times",
                FileMap.getInt(mFileMap, "non_stop_crash_times", 0));

        URLCLog.putLogKV(w, TAG, m);
        URLCLog.sendLog(new JSONObject[]{w}, delay);
    }

    private void log(String m) {
        log(m, 0);
    }

    @Override
    public void onClick(View v) {
        // Back and clean clicks return early, so they never count toward isWorry.
        if (v == tv_back) {
            onBack();
            return;
        }

        if (v == btn_clean_app) {
            log("button_clean_data", 500);
            cleanAppData();
            return;
        }

        if (v != btn_download_app) return;
        // Error and idle states repeat the step that failed or had nothing: DOWNLOAD_ERROR
        // downloads again, NETWORK_ERROR and NO_UPDATE_INFO check again, DOWNLOADED and INSTALLING
        // install again.
        switch (curState) {
            case STATE_REQUESTING_UPDATE_INFO:
                showToast("正在检查更新，请稍等...");
                break;
            case STATE_DOWNLOAD_ERROR:
                downloadApk();
                break;
            case STATE_HAS_UPDATE_INFO:
                downloadApk();
                break;
            case STATE_DOWNLOADING:
                showToast("下载中，请稍等...");
                break;
            case STATE_DOWNLOADED:
                install();
                break;
            case STATE_INSTALLING:
                install();
                break;
            case STATE_NETWORK_ERROR:
                checkUpdate();
                break;
            case STATE_NO_UPDATE_INFO:
                checkUpdate();
                break;
        }

        // Example: clicks 200 ms apart reset the count on the first click and reach 6 on the
        // seventh, which shows the clean button; each further quick click logs again.
        if (isWorry()) {
            btn_clean_app.setVisibility(View.VISIBLE);
            log("reset_button_shown");
        }
    }

    private long perclick = 0;
    private int clickTimes = 0;

    /**
     * A gap over 500 ms resets the count to 0, any shorter gap (500 ms itself included) adds one,
     * and the result is true once the count passes 5.
     */
    private boolean isWorry() {
        long now = SystemClock.elapsedRealtime();
        if (now - perclick > 500) clickTimes = 0;
        else clickTimes++;

        perclick = now;

        return clickTimes > 5;
    }

    /**
     * Package-private so CleanDataConfirmListener can call it. On KitKat and later with an
     * ActivityManager it clears user data and returns; otherwise it runs pm clear for this package
     * through the shell. Exceptions are only logged.
     */
    final void cleanAppData() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                if (am != null) {
                    am.clearApplicationUserData();
                    return;
                }
            }

            Log.i(TAG, UncaughtExceptionManager.exec("pm clear " + getPackageName(), 500, 10000));
        } catch (Exception e) {
            Log.e(TAG, ErrorStackUtil.getCrashStack(e));
        }
    }

    private void checkUpdate() {
        // Posted to the UI thread before the request is queued, so the button shows the checking
        // text while the worker waits.
        postUpdateState(STATE_REQUESTING_UPDATE_INFO);

        mHandle.post(new Runnable() {
            @Override
            public void run() {
                Pair<Integer, String> r = request(String.format(VERSION_CHECK, pid), new ResponseConvertor<String>() {
                    @Override
                    public String onResponse(InputStream in, int size) throws IOException {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                        StringBuilder stringBuilder = new StringBuilder();
                        // readLine strips line breaks, so the result is all lines joined with
                        // nothing between them.
                        for (String line; (line = reader.readLine()) != null; stringBuilder.append(line)) ;

                        return stringBuilder.toString();
                    }

                });

                // Result codes: 0 success, 1 IOException in request, 5 a null body; any non-zero
                // code counts as a network error.
                if (!r.first.equals(0)) {
                    postUpdateState(STATE_NETWORK_ERROR);
                    return;
                }

                updateInfo = r.second;

                if (TextUtils.isEmpty(updateInfo)) {
                    postUpdateState(STATE_NO_UPDATE_INFO);
                    return;
                }

                if (TextUtils.isEmpty(pickStringInfo(UPDATE_URL_TAG, updateInfo))) {
                    postUpdateState(STATE_NO_UPDATE_INFO);
                    return;
                }
                // The vid may come as a number, e.g. "vid":8010033.
                String newVid = pickStringInfo("vid", updateInfo.replaceAll("\"vid\":(\\d+)", "\"vid\":\"$1\""));
                if (lessThan(vid, newVid)) {
                    postUpdateState(STATE_HAS_UPDATE_INFO);
                } else {
                    //no new version at all...
                    postUpdateState(STATE_NO_UPDATE_INFO);
                }
            }
        });
    }

    private void postUpdateState(final int state) {
        // View.post runs the update on the main thread, so workers can call this; states are
        // applied in the order posted.
        btn_download_app.post(new Runnable() {
            @Override
            public void run() {
                updateState(state);
            }
        });
    }

    private void updateState(int state) {
        // curState changes even for STATE_DOWNLOADED, which has no case below, so the button text
        // and log stay as they were.
        curState = state;
        switch (state) {
            case STATE_REQUESTING_UPDATE_INFO:
                btn_download_app.setText("正在检查更新...");
                progressBar.setVisibility(View.INVISIBLE);
                log("checking");
                break;
            case STATE_HAS_UPDATE_INFO:
                btn_download_app.setText("有新版本，点击下载");
                progressBar.setVisibility(View.INVISIBLE);
                log("has_new_version");
                break;
            case STATE_NO_UPDATE_INFO:
                btn_download_app.setText("Bug修复中，过会再来");
                progressBar.setVisibility(View.INVISIBLE);
                log("no_new_version");
                break;
            case STATE_DOWNLOADING:
                btn_download_app.setText("下载中...");
                progressBar.setVisibility(View.VISIBLE);
                log("downloading");
                break;
            case STATE_INSTALLING:
                btn_download_app.setText("安装中...");
                progressBar.setVisibility(View.INVISIBLE);
                log("installing");
                break;
            case STATE_NETWORK_ERROR:
                btn_download_app.setText("网络错误，请重试...");
                progressBar.setVisibility(View.INVISIBLE);
                log("network_error");
                break;
            case STATE_DOWNLOAD_ERROR:
                btn_download_app.setText("下载出错，点击重试...");
                progressBar.setVisibility(View.INVISIBLE);
                log("downloading_error");
                break;
        }
    }

    private void postUpdateProgress(int curSizeInBytes, int total) {
        int totalSizeInBytes = total;
        // A zero length is treated as 50 MB, so 10 MB received shows 20%; a length of -1 gives a
        // negative ratio that the clamp turns into 0.
        if (totalSizeInBytes == 0) totalSizeInBytes = 50 * 1024 * 1024;
        // Example: 5242880 of 20971520 bytes gives round(524288000 / 20971520) = 25.
        final int p = Math.round(((float) curSizeInBytes * 100) / totalSizeInBytes);
        final int progressPercent = p > 100 ? 100 : (p < 0 ? 0 : p);

        // Skips posting when the bar already shows this percent, which keeps per-chunk calls from
        // flooding the main thread.
        if (progressPercent == progressBar.getProgress()) return;

        progressBar.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setProgress(progressPercent);
            }
        });
    }

    private void downloadApk() {
        // Resets the bar and state on the main thread before the worker task starts.
        postUpdateProgress(0, 0);
        postUpdateState(STATE_DOWNLOADING);
        mHandle.post(new Runnable() {
            @Override
            public void run() {
                String url = pickStringInfo(UPDATE_URL_TAG, updateInfo);
                apkFile = new File(getExternalCacheDir(), APK_FILE);
                if (!apkFile.getParentFile().exists())
                    apkFile.getParentFile().mkdirs();
                // Removes a file left from an earlier download so only the new bytes are checked.
                if (apkFile.exists())
                    apkFile.delete();
                Pair<Integer, File> r = request(url, new ResponseConvertor<File>() {
                    @Override
                    public File onResponse(InputStream in, int size) throws IOException {
                        FileOutputStream fileOutputStream = new FileOutputStream(apkFile);
                        int done = 0;
                        byte[] buffer = new byte[8192];
                        // read returns -1 at the end of the stream, which ends the loop; progress
                        // is posted after each chunk of up to 8192 bytes.
                        for (int count; (count = in.read(buffer)) > 0; ) {
                            fileOutputStream.write(buffer, 0, count);
                            done += count;
                            postUpdateProgress(done, size);
                        }
                        fileOutputStream.close();

                        return apkFile;
                    }
                });

                // A failed download reports a network error, so the next click runs checkUpdate
                // instead of downloading again.
                if (!r.first.equals(0)) {
                    postUpdateState(STATE_NETWORK_ERROR);
                    return;
                }

                String checksum = pickStringInfo("checksum", updateInfo);
                // An MD5 mismatch sets DOWNLOAD_ERROR, and the next click downloads again.
                if (!MD5Util.checkMD5(checksum, apkFile)) {
                    postUpdateState(STATE_DOWNLOAD_ERROR);
                    return;
                }
                postUpdateState(STATE_DOWNLOADED);
                // Called on the worker thread; install posts its state to the main thread itself.
                install();

            }
        });
    }

    private void showToast(String msg) {
        ShadowToast.show(Toast.makeText(RecoveryActivity.this, msg, Toast.LENGTH_LONG));
    }

    /**
     * Subclasses turn the response stream into a value; the wrapper maps non-null to code 0 and
     * null to code 5. size is the content length, -1 when the server gives none.
     */
    private abstract class ResponseConvertor<T> {
        public abstract T onResponse(InputStream in, int size) throws IOException;

        Pair<Integer, T> onResponseWithResultType(InputStream in, int size) throws IOException {
            T r = onResponse(in, size);

            if (r != null) return new Pair<>(0, r);
            else return new Pair<>(5, null);
        }
    }

    /**
     * Returns the text between the first "tag":" and the next quote. Example: tag vid on
     * {"vid":"12","x":"y"} returns 12. Returns null when the tag is missing, the value is empty or
     * no closing quote follows; a space after the colon is not matched.
     */
    private String pickStringInfo(String tag, String data) {
        String t = "\"" + tag + "\":\"";
        int idx = data.indexOf(t);
        if (idx < 0) return null;
        int start = idx + t.length();
        int end = data.indexOf("\"", start);
        if (end < 0 || start >= end) return null;
        return data.substring(start, end);
    }

    /**
     * Sends a GET, hands the stream and content length to the convertor and returns its coded
     * result; any IOException, a bad URL included, returns code 1. The stream is closed in
     * finally, so the convertor must read everything inside onResponse.
     */
    private <T> Pair<Integer, T> request(String url, ResponseConvertor<T> responseConvertor) {
        InputStream inputStream = null;

        try {
            URLConnection urlConnection = new URL(url).openConnection();
            if (urlConnection instanceof HttpURLConnection) {
                HttpURLConnection httpURLConnection = (HttpURLConnection) urlConnection;
                httpURLConnection.setRequestMethod("GET");
            }

            urlConnection.setRequestProperty("Content-type", "application/json");
            urlConnection.connect();
            inputStream = urlConnection.getInputStream();

            return responseConvertor.onResponseWithResultType(inputStream, urlConnection.getContentLength());
        } catch (IOException e) {
            Log.e(TAG, ErrorStackUtil.getCrashStack(e));
            return new Pair<>(1, null);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, ErrorStackUtil.getCrashStack(e));
                }
            }
        }
    }

    private void install() {
        // Posting INSTALLING first means a later click in that state calls install again with the
        // same apkFile.
        postUpdateState(STATE_INSTALLING);

        InstallUtil.install(this, apkFile);
    }

    /**
     * Both empty gives false, only local empty gives true, only server empty gives false;
     * otherwise both are parsed as int. Example: 8010032 vs 8010033 is true. Text that is not a
     * number or overflows int is logged and gives false.
     */
    private boolean lessThan(String vid, String newVid) {
        if (TextUtils.isEmpty(vid) && TextUtils.isEmpty(newVid)) {
            return false;
        }
        if (TextUtils.isEmpty(vid) && !TextUtils.isEmpty(newVid)) {
            return true;
        }

        if (!TextUtils.isEmpty(vid) && TextUtils.isEmpty(newVid)) {
            return false;
        }

        try {
            int iVid = Integer.parseInt(vid);
            int iNewVid = Integer.parseInt(newVid);
            //本地VID < 最新VID
            return iVid < iNewVid;
        } catch (Exception e) {
            Log.e(TAG, ErrorStackUtil.getCrashStack(e));
        }

        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the whole process, including recovery_thread and any tasks still queued on it.
        android.os.Process.killProcess(android.os.Process.myPid()); //返回不退出进程
    }

    @Override
    public void onBackPressed() {
        onBack();
    }

    private void onBack() {
        // Logs with a 300 ms delay, then closes the screen.
        log("direct_close_recovery", 300);

        super.onBackPressed();
    }

    // Closes the activity without logging again through onBack()
    final void superOnBackPressed() {
        super.onBackPressed();
    }
}
