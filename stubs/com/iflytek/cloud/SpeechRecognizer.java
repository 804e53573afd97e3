// Stand-in for the iFlytek speech SDK (microphone and cloud recognizer). There is no microphone:
// hear(words) gives what the next listening session hears, and the session reports those words
// as one result, or the SDK's "no speech" error when nothing was heard.
package com.iflytek.cloud;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeechRecognizer {

    private final HashMap<String, String> parameters = new HashMap<>();
    private String heard;
    private boolean listening;
    private boolean spoke;
    private RecognizerListener listener;

    public static SpeechRecognizer createRecognizer(Context context, InitListener initListener) {
        SpeechRecognizer recognizer = new SpeechRecognizer();
        if (initListener != null) {
            initListener.onInit(ErrorCode.SUCCESS);
        }
        return recognizer;
    }

    /**
     * The values are stored but nothing here reads them, whereas the SDK uses them to set engine,
     * language, speech endpoint timeouts and where it saves the recorded audio.
     */
    public boolean setParameter(String key, String value) {
        if (SpeechConstant.PARAMS.equals(key) && value == null) {
            parameters.clear();
        } else {
            parameters.put(key, value);
        }
        return true;
    }

    /**
     * What the next session hears, words separated by spaces.
     */
    public void hear(String words) {
        heard = words;
    }

    /**
     * Begin, volume and result callbacks all run inside this call, whereas the SDK reports them
     * later as audio is captured. Volume is reported once, as min(30, text length), rather than
     * continuously while recording.
     */
    public int startListening(RecognizerListener listener) {
        this.listener = listener;
        listening = true;
        String words = heard == null ? "" : heard.trim();
        heard = null;
        spoke = !words.isEmpty();
        listener.onBeginOfSpeech();
        listener.onVolumeChanged(Math.min(30, words.length()), new byte[0]);
        if (spoke) {
            try {
                JSONArray ws = new JSONArray();
                for (String word : words.split("\\s+")) {
                    ws.put(new JSONObject().put("cw", new JSONArray().put(new JSONObject().put("w", word))));
                }
                JSONObject result = new JSONObject().put("sn", 1).put("ls", true).put("ws", ws);
                listener.onResult(new RecognizerResult(result.toString()), true);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return ErrorCode.SUCCESS;
    }

    public boolean isListening() {
        return listening;
    }

    public void stopListening() {
        if (!listening) {
            return;
        }
        listening = false;
        listener.onEndOfSpeech();
        if (!spoke) {
            listener.onError(new SpeechError(10118, "您好像没有说话哦"));
        }
    }

    /**
     * Ends the session with no result and no error.
     */
    public void cancel() {
        listening = false;
    }

    public void destroy() {
        cancel();
    }
}
