// Stand-in for the iFlytek speech SDK (microphone and cloud recognizer); see SpeechRecognizer.
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
