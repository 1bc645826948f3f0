/*
 * Hub, normally reached through the static instance from getInstance, that passes push events from
 * each channel on to registered listeners. Each push type calls register and gets a CenterNotifier
 * bound to that type. Events reported through the notifier come back here tagged with the type,
 * are logged unless an interceptor claims them, and go to every PushListener. Received and arrived
 * messages are deduplicated through the MessageRecorder that init creates at application start, so
 * init must run before the first such event.
 */
package com.garronix.pushcenter;

import android.app.Application;

import com.garronix.pushcenter.util.AliasRegister;
import com.garronix.pushcenter.util.HttpApi;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.errors.ErrorStackUtil;
import com.evsafen.sdk.tool.LogDog;
import com.evsafen.standardwormpex.application.OnApplicationCreate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class MessageCenter {

    private static final String TAG = "MessageCenter";

    /**
     * Event kinds handed to LogInterceptor.interceptor as its type argument.
     */
    public static final int RECEIVE_MESSAGE = 1;
    public static final int ARIVE_MESSAGE = 2;
    public static final int MESSAGE_ONCLICK = 3;

    /**
     * Guards mLogInterceptors only; adds, removes and the interceptor scan all hold it.
     */
    private Lock lock;

    /**
     * Per-type bridge between one push channel and the center. It holds the channel's token and
     * AliasRegister and forwards every event with its push type attached.
     */
    private static class CenterNotifier implements Notifier {
        private MessageCenter center;
        private String pushType;
        public String token;
        private AliasRegister register;
        /**
         * Released by the first setToken call; later setToken calls overwrite the token, but the
         * latch stays open.
         */
        private CountDownLatch latch = new CountDownLatch(1);

        public CenterNotifier(MessageCenter center, String pushType) {
            register = new AliasRegister();
            this.center = center;
            this.pushType = pushType;
            register.setPushType(pushType);
            register.setPid(GlobalEnv.getPid());
        }

        @Override
        public void setToken(String token) {
            this.token = token;
            register.setDeviceId(token);
            latch.countDown();
        }

        /**
         * Waits up to ms for the first token, then returns whatever is set. That is null if no
         * token arrived in time or the wait was interrupted.
         */
        public String getToken(long ms) {
            try {
                latch.await(ms, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return token;
        }

        @Override
        public String getToken() {
            return token;
        }

        @Override
        public void notifyReceiveMessage(Message message) {
            center.notifyReceiveMessage(pushType, message);
        }

        @Override
        public void notifyMessageArrive(Message message) {
            center.notifyMessageArrive(pushType, message);
        }

        @Override
        public void notifyMessageClicked(Message message) {
            center.notifyMessageClicked(pushType, message);
        }

        @Override
        public void notifyCommandResult(PushCommand commandResult) {
            center.notifyCommandResult(pushType, commandResult);
        }
    }

    private List<PushListener> mPushListeners;
    private List<LogInterceptor> mLogInterceptors;
    private MessageRecorder mMessageRecorder;

    private Map<String, CenterNotifier> typeNotifier;

    public MessageCenter() {
        mPushListeners = new ArrayList<>();
        mLogInterceptors = new ArrayList<>(1);
        lock = new ReentrantLock();
        typeNotifier = new HashMap<>();
    }

    public static MessageCenter getInstance() {
        return sInstance;
    }

    private static MessageCenter sInstance = new MessageCenter();

    public void addPushListener(PushListener pushListener) {
        LogDog.u(TAG, "setPushListener");
        mPushListeners.add(pushListener);
    }

    public void removePushListener(PushListener pushListener) {
        mPushListeners.remove(pushListener);
    }

    public void addLogInterceptor(LogInterceptor logInterceptor) {
        lock.lock();
        mLogInterceptors.add(logInterceptor);
        lock.unlock();
    }

    public void removeLogInterceptor(LogInterceptor logInterceptor) {
        lock.lock();
        mLogInterceptors.remove(logInterceptor);
        lock.unlock();
    }

    public String getToken(String pushType) {
        return typeNotifier.get(pushType).getToken();//为空 调用没得办法
    }

    /**
     * Waits on each notifier in turn, so the worst case adds up: three types with no token and ms
     * of 500 can block for about 1500 ms. Types still without a token are left out of the map.
     */
    public Map<String, String> getTokensBlocked(long ms) {
        Map<String, String> retMap = new HashMap<>();
        Set<Map.Entry<String, CenterNotifier>> entrySet = typeNotifier.entrySet();
        for (Map.Entry<String, CenterNotifier> entry : entrySet) {
            String token = entry.getValue().getToken(ms);
            if (token == null) continue;
            retMap.put(entry.getKey(), token);
        }
        return retMap;
    }

    /**
     * Registering the same type again replaces its notifier, and with it the stored token and
     * alias register.
     */
    public Notifier register(String pushType) {
        CenterNotifier centerNotifier = new CenterNotifier(this, pushType);
        typeNotifier.put(pushType, centerNotifier);
        return centerNotifier;
    }

    /**
     * 为所有已注册的推送类型设置别名
     */
    public void setAlias(String alias) {
        LogDog.u(TAG, "setAlias:" + alias);
        Set<Map.Entry<String, CenterNotifier>> entrySet = typeNotifier.entrySet();
        for (Map.Entry<String, CenterNotifier> entry : entrySet) {
            AliasRegister register = entry.getValue().register;
            register.setUserId(alias);
            register.startIfNotSet();
        }
    }

    /**
     * 取消注册别名
     */
    public void unsetAlias(String alias) {
        LogDog.u(TAG, "unsetAlias:" + alias + " pid:" + GlobalEnv.getPid());
        // The request runs asynchronously, and its outcome is only logged.
        HttpApi.unsetAlias(GlobalEnv.getPid(), "", alias, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogDog.u(TAG, "unsetAlias onFailure:" + ErrorStackUtil.getCrashStack(e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                LogDog.u(TAG, "unsetAlias response:" + response.body().string());
            }
        });
    }

    @OnApplicationCreate
    public static void init(Application application) {
        // Uses the application context for the recorder's database.
        getInstance().mMessageRecorder = new MessageRecorder(application.getApplicationContext());
    }

    /**
     * Static, so it is shared across instances. It makes the check-then-record step atomic, so a
     * message reported by two threads, or by both the receive and arrive paths, reaches listeners
     * only once.
     */
    private static final byte[] sLock = new byte[1];

    private void notifyReceiveMessage(String pushType, Message message) {
        synchronized (sLock) {
            // An interceptor returning true only suppresses this log line; listeners are still
            // notified.
            if (!interceptor(RECEIVE_MESSAGE, pushType, message))
                LogDog.u(TAG, "notifyReceiveMessage: " + message);
            // The recorder is shared with notifyMessageArrive, so a message already seen on either
            // path is dropped here.
            if (!mMessageRecorder.isArrivedMessage(message)) {
                mMessageRecorder.recorder(message);
                for (PushListener pushListener : mPushListeners) {
                    pushListener.onReceiveMessage(pushType, message);
                }
            }
        }
    }

    private void notifyMessageArrive(String pushType, Message message) {
        if (!interceptor(ARIVE_MESSAGE, pushType, message))
            LogDog.u(TAG, "notifyMessageArrive:" + message);
        synchronized (sLock) {
            if (!mMessageRecorder.isArrivedMessage(message)) {
                mMessageRecorder.recorder(message);
                for (PushListener pushListener : mPushListeners) {
                    pushListener.onNotificationMessageArrived(pushType, message);
                }
            }
        }
    }

    /**
     * Clicks and command results are neither deduplicated nor synchronized, and each call reaches
     * every listener.
     */
    private void notifyMessageClicked(String pushType, Message message) {
        if (!interceptor(MESSAGE_ONCLICK, pushType, message))
            LogDog.u(TAG, "notifyMessageClicked:" + message);
        for (PushListener pushListener : mPushListeners) {
            pushListener.onNotificationMessageClicked(pushType, message);
        }
    }

    private void notifyCommandResult(String pushType, PushCommand commandResult) {
        LogDog.u(TAG, "notifyCommandResult:" + commandResult);
        for (PushListener pushListener : mPushListeners) {
            pushListener.onCommandResult(pushType, commandResult);
        }
    }

    /**
     * Stops at the first interceptor that returns true; with none registered, the result is false.
     */
    private boolean interceptor(int type, String pushType, Message message) {
        boolean inter = false;
        lock.lock();
        for (LogInterceptor interceptor : mLogInterceptors) {
            if (interceptor.interceptor(type, pushType, message)) {
                inter = true;
                break;
            }
        }
        lock.unlock();
        return inter;
    }
}
