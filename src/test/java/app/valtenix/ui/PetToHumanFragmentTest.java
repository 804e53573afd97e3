/*
 * Robolectric tests for the pet-to-human translator. It records with MediaRecorder while the press
 * button is held and, after release, answers with a line from the pet_to_human_reply string array.
 * A custom shadow supplies the recorder's maximum amplitude and makes stop throw when called in
 * the same millisecond as start. Each test drives touches, advances the main looper clock, and
 * checks the status text, the audio file, the volume meter and that every recorder ends released.
 */
package app.valtenix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import app.valtenix.util.FileUtils;

import com.jddmob.dogsound.R;
import com.jddmob.dogsound.main.MainActivity;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PetToHumanFragmentTest.Microphone.class)
public class PetToHumanFragmentTest {

    /**
     * The microphone's level, which Robolectric's own shadow keeps at 0, and a device's failing
     * stop when nothing has been recorded yet.
     */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * Static so a test can set it before the fragment creates its recorder. openTranslator
         * resets it to 0 so tests do not share a level.
         */
        static int amplitude;
        private long startedAt;

        @Implementation
        protected int getMaxAmplitude() {
            return amplitude;
        }

        @Implementation
        protected void start() {
            super.start();
            startedAt = SystemClock.uptimeMillis();
        }

        @Implementation
        protected void stop() {
            // SystemClock only advances when the looper clock moves, so a press released with no
            // idle in between sees equal times and this throws.
            if (SystemClock.uptimeMillis() == startedAt) {
                throw new RuntimeException("stop failed");
            }
            super.stop();
        }
    }

    private MainActivity activity;
    private PetToHumanFragment fragment;

    @Before
    public void openTranslator() {
        Microphone.amplitude = 0;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.petToHumanButton).performClick();
        idleFor(0);
        fragment = (PetToHumanFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    @Test
    public void loudHeldPressRecordsAndRepliesWithALineOfTheArray() {
        press(MotionEvent.ACTION_DOWN);
        assertNull("the first press only shows the reward ad", fragment.recorder);
        press(MotionEvent.ACTION_DOWN);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(fragment.recorder);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // 16000 is about half of MediaRecorder's 0 to 32767 amplitude range. After 1000 ms held,
        // the test expects the seventh meter icon.
        Microphone.amplitude = 16000;
        press(MotionEvent.ACTION_DOWN);
        // The recording file is under translate/p2h/src_audio in the storage folder and exists as
        // soon as the press starts. Its name uses only letters, digits, dot, underscore or hyphen
        // and ends in .amr.
        File audio = new File(fragment.audioPath);
        assertEquals(new File(FileUtils.getStorageDir(activity), "translate/p2h/src_audio"), audio.getParentFile());
        assertTrue(audio.getName(), audio.getName().matches("[A-Za-z0-9._-]+\\.amr") && audio.exists());
        idleFor(1000);
        assertSame(fragment.volumeIcons.get(6), fragment.volumeImage.getDrawable());
        press(MotionEvent.ACTION_UP);
        idleFor(0);
        assertEquals("正在翻译...", status());
        // The result stays empty during the 1000 ms translating delay, and then a reply line fills
        // it.
        assertEquals("", fragment.resultView.getText().toString());
        idleFor(1000);
        String[] replies = activity.getResources().getStringArray(R.array.pet_to_human_reply);
        assertTrue(Arrays.asList(replies).contains(fragment.resultView.getText().toString()));
        assertEquals("按住说话，松开后翻译", status());
    }

    @Test
    public void shortOrSilentPressesShowAHintAndNoReply() {
        press(MotionEvent.ACTION_DOWN);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Microphone.amplitude = 16000;
        press(MotionEvent.ACTION_DOWN);
        idleFor(500);
        press(MotionEvent.ACTION_UP);
        idleFor(2000);
        assertEquals("声音太短了，请按住说话", status());

        // A 1200 ms hold is long enough, so level 499 gives the not-heard hint rather than the
        // too-short one, and no reply appears.
        Microphone.amplitude = 499;
        press(MotionEvent.ACTION_DOWN);
        idleFor(1200);
        press(MotionEvent.ACTION_UP);
        idleFor(2000);
        assertEquals("没听清，请按住再说一遍", status());
        assertEquals("", fragment.resultView.getText().toString());
    }

    @Test
    public void instantCancelledOrLeftPressesReleaseTheRecorder() {
        press(MotionEvent.ACTION_DOWN);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Microphone.amplitude = 16000;
        press(MotionEvent.ACTION_DOWN);
        // Released with no idle in between, so the shadow's stop throws. The fragment must still
        // release the recorder and show the too-short hint.
        MediaRecorder instant = fragment.recorder;
        press(MotionEvent.ACTION_UP);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(instant).getState());
        assertEquals("声音太短了，请按住说话", status());

        press(MotionEvent.ACTION_DOWN);
        idleFor(500);
        MediaRecorder cancelled = fragment.recorder;
        // Cancel releases the recorder at once. The idle 200 ms later confirms that no volume poll
        // is still queued.
        press(MotionEvent.ACTION_CANCEL);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(cancelled).getState());
        idleFor(200);
        assertFalse(fragment.handler.hasMessages(PetToHumanFragment.RecordHandler.MESSAGE_VOLUME));

        press(MotionEvent.ACTION_DOWN);
        idleFor(500);
        MediaRecorder left = fragment.recorder;
        // Replacing this fragment mid-recording must release its recorder and remove queued volume
        // messages during teardown.
        activity.findViewById(R.id.humanToPetButton).performClick();
        idleFor(0);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(left).getState());
        assertFalse(fragment.handler.hasMessages(PetToHumanFragment.RecordHandler.MESSAGE_VOLUME));
    }

    /**
     * Coordinates and times are zero because the button's listener only reads the action.
     */
    private void press(int action) {
        fragment.pressButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    private String status() {
        return fragment.statusView.getText().toString();
    }

    /**
     * Runs everything the main looper has due within the given time, so recording and translating
     * delays pass instantly.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
