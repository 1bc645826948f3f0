/*
 * Listens for incoming-SMS broadcasts, decodes each PDU carried by the intent into a message, and
 * forwards that message's sender and body to JavaScript as a localSMSRead event for the context's
 * project. Events go out through the React context passed to the one-argument constructor.
 */
package com.obdetro.react.modules.smsreader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.obdetro.react.utils.EventUtils;

public class SMSReadReceiver extends BroadcastReceiver {
    /**
     * Used both to find the project id and to send the event; only the one-argument constructor
     * sets it.
     */
    private ReactContext reactContext;
    public static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";

    public static final String TAG_KEY = "TAG";
    public static final String LOCAL_SMS_READ_EVENT = "localSMSRead";
    public static final String DATA_KEY = "data";
    public static final String SENDER_KEY = "sender";



    public SMSReadReceiver() {
      super();
    }


    public SMSReadReceiver(ReactContext reactContext) {
        this.reactContext = reactContext;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals(SMS_RECEIVED_ACTION)){
            // Each entry of the pdus extra is the raw bytes of one message part, so a message that
            // arrives in several parts produces one event per part.
            Object[] objects = (Object[]) intent.getExtras().get("pdus");

             for(Object object : objects){
                SmsMessage sms = SmsMessage.createFromPdu((byte[]) object);

                String senderAddress = sms.getDisplayOriginatingAddress();
                String content = sms.getDisplayMessageBody();

                 // The bundle becomes the event payload, e.g. {sender: address, data: body}, after
                 // Arguments.fromBundle converts it.
                 Bundle bundle = new Bundle();
                 bundle.putString(SENDER_KEY, senderAddress);
                 bundle.putString(DATA_KEY, content);

                 EventUtils.sendEventByProjectId(reactContext,
                         reactContext.getProjectId(),
                         LOCAL_SMS_READ_EVENT,
                         Arguments.fromBundle(bundle),
                         false);


            }
        }
    }
}
