// Stand-in for the iFlytek speech SDK (microphone and cloud recognizer); see SpeechRecognizer.
package com.iflytek.cloud;

public class ErrorCode {
    public static final int SUCCESS = 0;
}
