/*
 * Runs a hold-to-record screen that shows a canned text as the pet's translation. Once the
 * rewarded ad has been watched and RECORD_AUDIO is granted, a press starts a MediaRecorder writing
 * an audio file and a 200 ms volume meter driven by RecordHandler. On release the recorder stops.
 * A press of at least one second with some sound leads, through MESSAGE_PROCESS and a one-second
 * delay, to a reply drawn at random from the pet_to_human_reply string array, independent of the
 * recorded audio.
 */
package app.valtenix.ui;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import app.valtenix.util.FileUtils;

import com.jddmob.dogsound.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class PetToHumanFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    public TextView statusView;
    public MediaRecorder recorder;

    public String audioPath;
    public ImageView volumeImage;
    public ArrayList<Drawable> volumeIcons = new ArrayList<>();
    public long pressTime;
    public LinearLayout pressButton;
    public TextView actionText;
    /**
     * Must hold at least one string, because MESSAGE_REPLY calls nextInt(replies.length), which
     * throws on 0.
     */
    public String[] replies;
    public TextView resultView;

    public PetToHumanFragment() {
        super(R.layout.fragment_pet_to_human);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // replies is loaded before bindViews attaches the touch listener, so MESSAGE_REPLY always
        // finds the array.
        replies = getResources().getStringArray(R.array.pet_to_human_reply);
        bindViews(view);
    }

    @Override
    public void onDestroyView() {
        // A press still held when the view goes ends here, with its recorder and messages.
        handler.removeCallbacksAndMessages(null);
        stopRecording();
        super.onDestroyView();
    }

    public final void bindViews(View view) {
        resultView = view.findViewById(R.id.replyView);
        statusView = view.findViewById(R.id.statusView);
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
        getAdManager().showBanner("ad_banner_pet_to_human", view.findViewById(R.id.bannerContainer));
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
    }

    public void onCompletion(MediaPlayer mp) {

    }

    public void onPrepared(MediaPlayer mp) {

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            // Either gate drops the press by returning false: first the rewarded ad (adRewarded
            // then stays true), then the RECORD_AUDIO request with code 1.
            if (!adRewarded) {
                showRewardAd("ad_reward_pet_to_human", this::markAdRewarded);
                return false;
            }
            if (ContextCompat.checkSelfPermission(requireContext(), android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                List<String> permissionsList = new ArrayList<>();
                permissionsList.add(android.Manifest.permission.RECORD_AUDIO);
                if (permissionsList.size() > 0) {
                    String[] strings = permissionsList.toArray(new String[permissionsList.size()]);
                    ActivityCompat.requestPermissions(requireActivity(), strings, 1);
                }
                return false;
            }
            // Ends any recorder still open before startRecording replaces the field.
            stopRecording();
            pressButton.setBackgroundResource(R.drawable.press_bg_selected);
            actionText.setText("松开后翻译");
            pressTime = System.currentTimeMillis();
            startRecording();
            statusView.setText("智能系统正在录音...");
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            pressButton.setBackgroundResource(R.drawable.press_bg);
            actionText.setText("按住录狗声");
            // Stopping nulls recorder, so a pending meter tick returns without re-posting and the
            // loop ends.
            stopRecording();
            finishRecording();
        }
        return true;
    }

    public final RecordHandler handler = new RecordHandler();

    public boolean adRewarded = false;

    private void markAdRewarded() {
        adRewarded = true;
    }

    public boolean hasSpoken = false;

    /**
     * Resets hasSpoken, then records to a new file named from the current date under
     * translate/p2h/src_audio. On failure the recorder is released and nulled. The meter message
     * is posted anyway, and its first tick returns at the null check.
     */
    public final void startRecording() {
        hasSpoken = false;
        audioPath = FileUtils.getStorageDir(requireContext()) + "/translate/p2h/src_audio/" + FileUtils.toSafeName(new Date().toString()) + ".amr";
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
        handler.sendEmptyMessageDelayed(RecordHandler.MESSAGE_VOLUME, handler.refreshDelayMs);
    }

    /**
     * Leaves the recorder alone when none exists, so onTouch and onDestroyView can both call it.
     * Errors from stop, such as stopping right after start with no data, are printed, and the icon
     * goes back to level 0 either way.
     */
    public final void stopRecording() {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            recorder.release();
            recorder = null;
        }
        volumeImage.setImageResource(R.drawable.volume0);
    }

    /**
     * Two message chains: MESSAGE_VOLUME re-posts itself while a recorder exists, and
     * MESSAGE_PROCESS posts MESSAGE_REPLY 1000 ms later.
     */
    public class RecordHandler extends Handler {
        public static final int MESSAGE_VOLUME = 1;

        public static final int MESSAGE_PROCESS = 2;

        public static final int MESSAGE_REPLY = 3;

        public int levelStep = 5;

        public int amplitudeDivisor = 500;

        public int refreshDelayMs = 200;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_VOLUME: {
                    if (recorder == null) {
                        return;
                    }
                    // The int division comes before widening, so the fraction is already lost.
                    // Amplitude 2499 gives 4, 20·log10(4) ≈ 12.0 dB, and 12 / 5 gives index 2.
                    // Below 500 the ratio is 0, log10 gives -Infinity, and the clamp yields 0.
                    double ratio = recorder.getMaxAmplitude() / amplitudeDivisor;
                    double db = 20 * Math.log10(Math.abs(ratio));
                    int volumeIndex = (int) db / levelStep;
                    if (volumeIndex < 0) {
                        volumeIndex = 0;
                    } else if (volumeIndex > 9) {
                        volumeIndex = 9;
                    }
                    if (volumeIndex > 0) {
                        hasSpoken = true;
                    }
                    volumeImage.setImageDrawable(volumeIcons.get(volumeIndex));
                    sendEmptyMessageDelayed(MESSAGE_VOLUME, refreshDelayMs);
                    break;
                }
                case MESSAGE_PROCESS: {
                    statusView.setText("正在翻译...");
                    sendEmptyMessageDelayed(MESSAGE_REPLY, 1000);
                    break;
                }
                case MESSAGE_REPLY: {
                    // nextInt(length) gives 0 to length-1, so with 5 replies any index from 0 to 4
                    // can be shown; the status then returns to the idle prompt.
                    resultView.setText(replies[new Random().nextInt(replies.length)]);
                    statusView.setText("按住说话，松开后翻译");
                    break;
                }
            }
        }
    }

    /**
     * A press must have started at least 1000 ms ago and must have had a meter tick above level 0;
     * otherwise only the status text changes.
     */
    public final void finishRecording() {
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
