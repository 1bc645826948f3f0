// Stand-in for the iFlytek speech SDK (an outside service): the progress of one utterance (a, b, c are the SDK's own member names).
package com.iflytek.cloud;

import android.os.Bundle;

public interface SynthesizerListener {
    void onCompleted(SpeechError error);

    void onBufferProgress(int percent, int beginPos, int endPos, String info);

    void onEvent(int eventType, int arg1, int arg2, Bundle obj);

    void onSpeakProgress(int percent, int beginPos, int endPos);

    void a();

    void b();

    void c();
}
