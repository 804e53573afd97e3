/*
 * Robolectric tests for the human-to-pet translator, driven by touches on its press button. Each
 * test opens the fragment from MainActivity and scripts the words the recognizer will hear. It
 * then moves the main looper's clock past the recording, translating and playback delays, and
 * checks the status text, the matched clip, the volume meter and which players are released. The
 * first press in every test only triggers the reward ad, and listening starts only once
 * RECORD_AUDIO is granted on the application.
 */
package app.valtenix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;

import com.jddmob.dogsound.R;
import com.jddmob.dogsound.main.MainActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

@RunWith(RobolectricTestRunner.class)
public class HumanToPetFragmentTest {

    private MainActivity activity;
    private HumanToPetFragment fragment;

    @Before
    public void openTranslator() {
        // Every MediaPlayer source reports a 500 ms duration with no preparation delay, so a clip
        // started at time t completes at t+500.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.humanToPetButton).performClick();
        // The fragment transaction commits asynchronously. Idling runs it so findFragmentById
        // finds the fragment.
        idleFor(0);
        fragment = (HumanToPetFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    @Test
    public void heldPressPlaysTheClipOfTheKeywordHeard() {
        press(MotionEvent.ACTION_DOWN);
        assertFalse("the first press only shows the reward ad", fragment.recognizer.isListening());
        // Without the permission, the second press requests RECORD_AUDIO instead of listening.
        press(MotionEvent.ACTION_DOWN);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(fragment.recognizer.isListening());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // hear must come before the press because the recognizer takes the words when listening
        // starts. The expected result joins the words without spaces and ends with one space.
        fragment.recognizer.hear("带 我 去 散步");
        press(MotionEvent.ACTION_DOWN);
        idleFor(1000);
        assertEquals("带我去散步 ", fragment.resultView.getText().toString());
        // The recognizer reported volume min(30, 8) = 8 for these eight characters, so the meter
        // has left its first icon.
        assertNotSame("the meter moves", fragment.volumeIcons.get(0), fragment.volumeImage.getDrawable());
        press(MotionEvent.ACTION_UP);
        idleFor(0);
        // The zero-length idle runs the release handling, which shows the translating status and
        // sets matchedSample before any playback.
        assertEquals("正在翻译...", status());
        assertEquals("dog/match/walk.mp3", fragment.matchedSample);
        // Playback begins 1000 ms after release, and the 500 ms clip's completion restores the
        // idle prompt 500 ms later.
        idleFor(1000);
        assertEquals("正在播放...", status());
        idleFor(500);
        assertEquals("按住说话，松开后翻译", status());

        // These words contain no keyword, so a numbered clip from dog/sample is played. The
        // pattern accepts numbers 0 to 99 with no leading zero.
        fragment.recognizer.hear("你好");
        press(MotionEvent.ACTION_DOWN);
        idleFor(1000);
        press(MotionEvent.ACTION_UP);
        idleFor(0);
        idleFor(1000);
        assertTrue(fragment.matchedSample, fragment.matchedSample.matches("dog/sample/dog_voice([0-9]|[1-9][0-9])\\.mp3"));
        assertEquals("正在播放...", status());
        idleFor(500);
        assertEquals("按住说话，松开后翻译", status());
    }

    @Test
    public void shortOrSilentPressesShowAHintAndSilenceFallsBackToTheRecorder() {
        // This first press is the reward-ad press. Permission is granted after it, so later
        // presses listen.
        press(MotionEvent.ACTION_DOWN);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);

        fragment.recognizer.hear("散步");
        press(MotionEvent.ACTION_DOWN);
        // A 500 ms hold gives the too-short hint even though words were heard, and nothing is
        // translated.
        idleFor(500);
        press(MotionEvent.ACTION_UP);
        idleFor(2000);
        assertEquals("声音太短了，请按住说话", status());

        // No hear call, so the session hears nothing and stopping it reports the no-speech error.
        press(MotionEvent.ACTION_DOWN);
        idleFor(1200);
        press(MotionEvent.ACTION_UP);
        idleFor(2000);
        assertEquals("没听清，请按住再说一遍", status());
        // After the no-speech error, recordMode becomes 1 and a recorder is held.
        assertEquals(1, fragment.recordMode);
        assertNotNull(fragment.recorder);

        // The next press goes back to recordMode 2, drops the recorder and listens with the
        // recognizer again.
        press(MotionEvent.ACTION_DOWN);
        assertEquals(2, fragment.recordMode);
        assertNull(fragment.recorder);
        assertTrue(fragment.recognizer.isListening());
    }

    @Test
    public void translationDuringPlaybackReplacesTheClipAndLeavingReleasesAll() {
        // Clips last 3000 ms here, so the first clip is still playing when the second translation
        // is ready.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        press(MotionEvent.ACTION_DOWN);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);

        fragment.recognizer.hear("散步");
        press(MotionEvent.ACTION_DOWN);
        idleFor(1000);
        press(MotionEvent.ACTION_UP);
        idleFor(0);
        idleFor(1000);
        // The first clip started 1000 ms after the first release.
        MediaPlayer first = fragment.player;
        fragment.recognizer.hear("坐下");
        press(MotionEvent.ACTION_DOWN);
        idleFor(1000);
        press(MotionEvent.ACTION_UP);
        idleFor(0);
        idleFor(1000);
        // Starting the second clip must have released the first player.
        assertEquals(State.END, shadowOf(first).getState());
        // The first clip would end 3000 ms after it started, and this point is 2000 + 1500 = 3500
        // ms later. The second clip is only 1500 ms into its 3000, so its playing status must
        // survive.
        idleFor(1500);
        assertEquals("the first clip's end stops nothing", "正在播放...", status());
        assertTrue(fragment.player.isPlaying());

        MediaPlayer second = fragment.player;
        // Leaving for the other translator mid-press must stop listening, drop queued volume
        // messages and release the playing clip.
        press(MotionEvent.ACTION_DOWN);
        activity.findViewById(R.id.petToHumanButton).performClick();
        idleFor(0);
        assertFalse(fragment.recognizer.isListening());
        assertFalse(fragment.handler.hasMessages(HumanToPetFragment.RecordHandler.MESSAGE_VOLUME));
        assertEquals(State.END, shadowOf(second).getState());
    }

    /**
     * Down and up events at (0, 0) with zero times, since the listener only reads the action.
     */
    private void press(int action) {
        fragment.pressButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    private String status() {
        return fragment.statusView.getText().toString();
    }

    /**
     * Advances the paused main looper's clock and runs every task due by then, so the fragment's
     * delays run deterministically.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
