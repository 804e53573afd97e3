/*
 * Runs a hold-to-talk screen that turns speech into a dog sound. A press starts iFlytek dictation,
 * but only after the rewarded ad has been watched and the microphone permission is granted.
 * Dictation results collect in recognizedWords and are shown as text, while RecordHandler drives a
 * 200 ms volume meter and the later translate and play steps. On release, a press of at least one
 * second with some sound leads to matchSample, which looks for the first match-list keyword in the
 * joined text. A second later, playSample plays the matched clip from assets, or a random one. A
 * recognizer error switches recordMode to 1 so a MediaRecorder captures to a file for the rest of
 * that press.
 */
package app.valtenix.ui;

import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.common.ui.base.BaseFragment;
import app.common.util.AssetUtils;
import app.valtenix.util.FileUtils;

import app.valtenix.ui.model.MatchItem;

import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.jddmob.dogsound.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HumanToPetFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    public static final String TAG = HumanToPetFragment.class.getSimpleName();
    public TextView statusView;
    public MediaRecorder recorder;
    /**
     * Selects the capture path: 2 uses the speech recognizer and its reported volume, 1 uses a
     * MediaRecorder and its amplitude. onError sets 1, and each new press sets 2 again after
     * stopping in the old mode.
     */
    public int recordMode = 2;

    public String audioPath;
    public ImageView volumeImage;
    public ArrayList<Drawable> volumeIcons = new ArrayList<>();
    /**
     * Time of ACTION_DOWN; finishCapture compares it with the release time to reject presses under
     * 1000 ms.
     */
    public long pressTime;
    public LinearLayout pressButton;
    public TextView actionText;
    public TextView resultView;
    // 语音听写对象
    public SpeechRecognizer recognizer;
    public ArrayList<MatchItem> matchItems = new ArrayList<>();
    public MediaPlayer player;
    /**
     * Last level from onVolumeChanged; the meter reads it in mode 2 and clamps it to 0–9.
     */
    public int volumeLevel = 0;
    /**
     * Recognized text per result, keyed by the result's "sn" field. The LinkedHashMap keeps
     * arrival order for joining, and a repeated key replaces its text in its first position.
     */
    public HashMap<String, String> recognizedWords = new LinkedHashMap<String, String>();
    /**
     * Asset path of the clip to play; matchSample resets it to an empty string, which makes
     * playSample pick a random clip.
     */
    public String matchedSample;

    public HumanToPetFragment() {
        super(R.layout.fragment_human_to_pet);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 1. 创建 SpeechRecognizer 对象
        recognizer = SpeechRecognizer.createRecognizer(requireActivity(), initListener);

        // 2. 配置听写参数
        configureRecognizer();
        // The recognizer is created and configured above and the match list is loaded here, all
        // before bindViews attaches the touch listener that starts any capture.
        loadMatchList();
        bindViews(view);
    }

    @Override
    public void onDestroyView() {
        // Ends what this view started: the recognizer, the recorder, the meter and translation
        // messages, and a clip still playing.
        recognizer.cancel();
        // stopCapture sits between cancel and destroy so a MediaRecorder from the error fallback
        // is also stopped and released.
        stopCapture();
        recognizer.destroy();
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroyView();
    }

    /**
     * The ten volume drawables are added in order, so list index equals meter level 0–9, the range
     * the handler clamps to.
     */
    public final void bindViews(View view) {
        statusView = view.findViewById(R.id.statusView);
        resultView = view.findViewById(R.id.resultView);
        volumeImage = view.findViewById(R.id.volume);
        volumeIcons.add(getResources().getDrawable(R.drawable.volume0));
        volumeIcons.add(getResources().getDrawable(R.drawable.volume1));
        volumeIcons.add(getResources().getDrawable(R.drawable.volume2));
        volumeIcons.add(getResources().getDrawable(R.drawable.volume3));
        volumeIcons.add(getResources().getDrawable(R.drawable.volume4));
        volumeIcons.add(getResources().getDrawable(R.drawable.volume5));
        volumeIcons.add(getResources().getDrawable(R.drawable.volume6));
        volumeIcons.add(getResources().getDrawable(R.drawable.volume7));
        volumeIcons.add(getResources().getDrawable(R.drawable.volume8));
        volumeIcons.add(getResources().getDrawable(R.drawable.volume9));
        pressButton = view.findViewById(R.id.pressButton);
        pressButton.setOnTouchListener(this);
        actionText = view.findViewById(R.id.actionText);
        getAdManager().showBanner("ad_banner_human_to_pet", view.findViewById(R.id.bannerContainer));
    }

    /**
     * Reads the "match_list" array from dog/match_list.json into matchItems in file order, which
     * is the order matchSample tests keywords. An empty text leaves the list empty. A parse error
     * stops at the failing entry and keeps the earlier ones. With no items, every translation
     * falls back to a random clip.
     */
    public final void loadMatchList() {
        String jsonString = AssetUtils.readText(requireContext(), "dog/match_list.json");
        if (TextUtils.isEmpty(jsonString)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray list = jsonObject.getJSONArray("match_list");
            for (int i = 0; i < list.length(); i++) {
                MatchItem matchItem = new MatchItem();
                matchItem.parse(list.getJSONObject(i));
                matchItems.add(matchItem);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
    }

    /**
     * Ends a playback by freeing the player built in MESSAGE_PLAY and restoring the idle prompt; a
     * null player lets onDestroyView and the next MESSAGE_PLAY skip the release.
     */
    public void onCompletion(MediaPlayer mp) {
        if (player != null) {
            try {
                player.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            player = null;
        }
        statusView.setText("按住说话，松开后翻译");
    }

    public void onPrepared(MediaPlayer mp) {

    }

    /**
     * 按住录音，松开后翻译
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            // Without the reward, the press only shows the ad and returns false, so nothing is
            // recorded. The callback sets adRewarded, and from then on presses in this fragment
            // instance go straight on.
            if (!adRewarded) {
                showRewardAd("ad_reward_human_to_pet", this::markAdRewarded);
                return false;
            }
            // Without RECORD_AUDIO the press requests it with request code 1 and is dropped; the
            // user presses again once it is granted.
            if (ContextCompat.checkSelfPermission(requireContext(), android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                List<String> permissionsList = new ArrayList<>();
                permissionsList.add(android.Manifest.permission.RECORD_AUDIO);
                if (permissionsList.size() > 0) {
                    String[] strings = permissionsList.toArray(new String[permissionsList.size()]);
                    ActivityCompat.requestPermissions(requireActivity(), strings, 1);
                }
                return false;
            }
            pressButton.setBackgroundResource(R.drawable.press_bg_selected);
            actionText.setText("松开后翻译");
            pressTime = System.currentTimeMillis();
            statusView.setText("智能系统正在录音...");
            // hasSpoken starts false on each press; only a meter tick with a level above 0 sets
            // it, and finishCapture requires it.
            hasSpoken = false;
            handler.sendEmptyMessageDelayed(RecordHandler.MESSAGE_VOLUME, handler.refreshDelayMs);
            // stopCapture runs before recordMode is reset, so it ends the previous capture the way
            // it was started, for example releasing a MediaRecorder left by the error fallback.
            stopCapture();
            recordMode = 2;
            startCapture();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            pressButton.setBackgroundResource(R.drawable.press_bg);
            actionText.setText("按住说人话");
            // Removing pending meter ticks first means no tick after release can change hasSpoken
            // or the icon.
            handler.removeMessages(RecordHandler.MESSAGE_VOLUME);
            volumeImage.setImageDrawable(volumeIcons.get(0));
            // Recording ends before finishCapture applies the duration and sound checks that
            // decide whether to translate.
            stopCapture();
            finishCapture();
        }
        return true;
    }

    private void markAdRewarded() {
        adRewarded = true;
    }

    /**
     * 初始化监听器。
     */
    public InitListener initListener = new InitListener() {
        @Override
        public void onInit(int code) {
            // A failed init code is only logged; nothing here blocks later use of the recognizer.
            if (code != ErrorCode.SUCCESS) {
                Log.d(TAG, "SpeechRecognizer init failed,result code = " + code);
            }
        }
    };

    /**
     * 配置讯飞语音听写参数
     */
    public void configureRecognizer() {
        // 清空参数
        recognizer.setParameter(SpeechConstant.PARAMS, null);
        // With 60000 ms for both endpoints below, silence under a minute does not end dictation;
        // releasing the button ends it through stopCapture.
        recognizer.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_CLOUD);
        recognizer.setParameter(SpeechConstant.RESULT_TYPE, "json");
        recognizer.setParameter(SpeechConstant.LANGUAGE, "zh_cn");
        recognizer.setParameter(SpeechConstant.ACCENT, "mandarin");
        // 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
        recognizer.setParameter(SpeechConstant.VAD_BOS, "60000");
        // 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入， 自动停止录音
        recognizer.setParameter(SpeechConstant.VAD_EOS, "60000");
        // 设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
        recognizer.setParameter(SpeechConstant.ASR_PTT, "0");
        // 设置音频保存路径，保存音频格式支持pcm、wav，设置路径为sd卡请注意WRITE_EXTERNAL_STORAGE权限
        recognizer.setParameter(SpeechConstant.AUDIO_FORMAT, "wav");
        // The path is built once, when onViewCreated configures the recognizer, so every dictation
        // in this view saves to the same .wav name under translate/h2p/src_audio.
        recognizer.setParameter(SpeechConstant.ASR_AUDIO_PATH, FileUtils.getStorageDir(requireContext()) + "/translate/h2p/src_audio/" + FileUtils.toSafeName(new Date().toString()) + ".wav");
    }

    /**
     * One handler carries meter ticks, translation, playback and text updates; onDestroyView
     * removes all of its messages.
     */
    public final RecordHandler handler = new RecordHandler();

    public boolean adRewarded = false;

    public boolean hasSpoken = false;

    public class RecordHandler extends Handler {

        public static final int MESSAGE_VOLUME = 1;

        public static final int MESSAGE_PROCESS = 2;

        public static final int MESSAGE_PLAY = 3;

        public static final int MESSAGE_TEXT = 4;

        /**
         * Meter tuning for mode 1: the amplitude is divided by amplitudeDivisor, turned into
         * decibels and divided by levelStep. refreshDelayMs is the tick period.
         */
        public int levelStep = 5;

        public int amplitudeDivisor = 500;

        public int refreshDelayMs = 200;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_VOLUME: {
                    int volumeIndex = 0;
                    // Mode 1 example: amplitude 5000 / 500 gives 10, 20·log10(10) is 20 dB, and 20
                    // / 5 gives index 4. A null recorder returns without re-posting, which ends
                    // the loop.
                    if (recordMode == 1) {
                        if (recorder == null) {
                            return;
                        }
                        double ratio = recorder.getMaxAmplitude() / amplitudeDivisor;
                        double db = 20 * Math.log10(Math.abs(ratio));
                        volumeIndex = (int) db / levelStep;
                    } else if (recordMode == 2) {
                        volumeIndex = volumeLevel;
                    }
                    if (volumeIndex < 0) {
                        volumeIndex = 0;
                    } else if (volumeIndex > 9) {
                        volumeIndex = 9;
                    }
                    // Any tick above level 0 during the press counts as speech for finishCapture.
                    if (volumeIndex > 0) {
                        hasSpoken = true;
                    }
                    volumeImage.setImageDrawable(volumeIcons.get(volumeIndex));
                    // Re-posts itself every refreshDelayMs (200 ms) until ACTION_UP or ACTION_CANCEL
                    // removes the message.
                    sendEmptyMessageDelayed(MESSAGE_VOLUME, refreshDelayMs);
                    break;
                }
                // Matching runs first and playback follows a fixed 1000 ms later, so matchedSample
                // is already set when MESSAGE_PLAY reads it.
                case MESSAGE_PROCESS: {
                    statusView.setText("正在翻译...");
                    matchSample();
                    sendEmptyMessageDelayed(MESSAGE_PLAY, 1000);
                    break;
                }
                case MESSAGE_PLAY: {
                    statusView.setText("正在播放...");
                    // A new MediaPlayer is created per playback, after one still playing is
                    // released; onCompletion releases it and sets player to null.
                    if (player != null) {
                        player.release();
                    }
                    player = new MediaPlayer();
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    player.setOnPreparedListener(HumanToPetFragment.this);
                    player.setOnCompletionListener(HumanToPetFragment.this);
                    playSample();
                    break;
                }
                // Posted once per recognition result; it redraws the whole joined text, not just
                // the new part.
                case MESSAGE_TEXT: {
                    resultView.setText(joinRecognizedWords());
                    break;
                }
            }
        }
    }

    /**
     * Appends each value in map order, followed by a space: "你好" then "狗" gives "你好 狗 ". An empty
     * map gives an empty string.
     */
    public final String joinRecognizedWords() {
        StringBuffer buffer = new StringBuffer();
        for (String key : recognizedWords.keySet()) {
            buffer.append(recognizedWords.get(key));
            buffer.append(" ");
        }
        return buffer.toString();
    }

    /**
     * An empty matchedSample means no keyword matched, so dog/sample/dog_voiceN.mp3 is chosen with
     * N from 0 to 98, because Math.random()*99 stays below 99. The descriptor is closed once
     * setDataSource has taken it. Errors while opening, preparing or starting are printed and end
     * the call.
     */
    public final void playSample() {
        if (TextUtils.isEmpty(matchedSample)) {
            matchedSample = "dog/sample/dog_voice" + (int) (Math.random() * 99) + ".mp3";
        }
        try {
            AssetFileDescriptor assetFileDescriptor = requireContext().getAssets().openFd(matchedSample);
            player.reset();
            player.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
            assetFileDescriptor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            player.prepare();
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first keyword, in match-list order, found as a substring of the joined text wins. For
     * example, an item with keyword "坐下" matches the text "坐下 " and sets dog/match/ plus its
     * sample. No match leaves the empty string that triggers playSample's random choice.
     */
    public final void matchSample() {
        matchedSample = "";
        String resultText = joinRecognizedWords();
        for (MatchItem item : matchItems) {
            if (resultText.contains(item.keyword)) {
                matchedSample = "dog/match/" + item.sample;
                break;
            }
        }
    }

    /**
     * Callbacks for mode 2: volume feeds the meter, results build recognizedWords, and an error
     * switches to the MediaRecorder fallback.
     */
    public RecognizerListener recognizerListener = new RecognizerListener() {

        @Override
        public void onVolumeChanged(int level, byte[] data) {
            volumeLevel = level;
        }

        @Override
        public void onBeginOfSpeech() {
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onResult(RecognizerResult results, boolean isLast) {
            // Each result JSON has a sequence number "sn" and a "ws" array; the first candidate
            // "w" of each entry's "cw" list is appended. A result without "sn" is stored under the
            // empty key, and a parse error keeps the text built so far.
            String key = "";
            StringBuffer ret = new StringBuffer();
            try {
                JSONObject object = new JSONObject(results.getResultString());
                key = object.optString("sn");
                JSONArray words = object.getJSONArray("ws");
                for (int i = 0; i < words.length(); i++) {
                    JSONArray items = words.getJSONObject(i).getJSONArray("cw");
                    JSONObject obj = items.getJSONObject(0);
                    ret.append(obj.getString("w"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            String value = ret.toString();
            recognizedWords.put(key, value);
            handler.sendEmptyMessage(RecordHandler.MESSAGE_TEXT);
        }

        @Override
        public void onError(SpeechError error) {
            Log.d(TAG, "onError, " + error.getPlainDescription(true));
            // Switches to mode 1 and starts a MediaRecorder for the rest of the press, so the
            // meter then reads its amplitude; the next ACTION_DOWN stops it and returns to mode 2.
            recordMode = 1;
            startCapture();
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        }
    };

    /**
     * In mode 1, parent folders are created before the file. If creating the file, prepare or
     * start throws, the recorder is released and nulled, which ends the meter loop at its next
     * tick. Mode 2 clears the previous text first so matching sees only this press, and a failing
     * start code is only logged.
     */
    public final void startCapture() {
        if (recordMode == 1) {
            audioPath = FileUtils.getStorageDir(requireContext()) + "/translate/h2p/src_audio/" + FileUtils.toSafeName(new Date().toString()) + ".amr";
            File file = new File(audioPath);
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
            recorder.setOutputFile(file.getAbsolutePath());
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            try {
                file.createNewFile();
                recorder.prepare();
                recorder.start();
            } catch (Exception e) {
                e.printStackTrace();
                recorder.release();
                recorder = null;
            }
        } else if (recordMode == 2) {
            recognizedWords.clear();
            int code = recognizer.startListening(recognizerListener);
            if (code != ErrorCode.SUCCESS) {
                Log.d(TAG, "听写失败,错误码：" + code);
            }
        }
    }

    /**
     * Errors from stop are swallowed, and the recorder is released and dropped either way.
     */
    public final void stopCapture() {
        if (recordMode == 1) {
            if (recorder != null) {
                try {
                    recorder.stop();
                } catch (Exception ignored) {
                }
                recorder.release();
                recorder = null;
            }
        } else if (recordMode == 2) {
            // Mode 2 stops only while the recognizer is still listening, so repeated calls do not
            // stop it again.
            if (recognizer.isListening()) {
                recognizer.stopListening();
            }
        }
    }

    /**
     * Checks in order. A press under 1000 ms, such as down at t and up at t+800, is rejected as
     * too short. Then a press with no tick above level 0 is rejected. Only after both does
     * MESSAGE_PROCESS start the translate-and-play chain.
     */
    public final void finishCapture() {
        long current = System.currentTimeMillis();
        if (current - pressTime < 1000) {
            statusView.setText("声音太短了，请按住说话");
            return;
        }
        if (!hasSpoken) {
            statusView.setText("没听清，请按住再说一遍");
            return;
        }
        handler.sendEmptyMessage(RecordHandler.MESSAGE_PROCESS);
    }
}
