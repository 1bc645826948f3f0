// Stand-in for the iFlytek speech SDK (an outside service): the engine's start result, 0 when ready.
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
