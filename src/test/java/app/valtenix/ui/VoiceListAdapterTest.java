/*
 * Robolectric test that MainActivity's list shows the asset sounds in order, with one ad row after
 * the fourth. It also checks that each cover is requested from its asset URI, that each play
 * button gets its clip path, and that a VoiceButton toggles its label on clicks and resets when
 * its 500 ms clip ends.
 */
package app.valtenix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.common.ad.AdViewHolder;

import com.jddmob.dogsound.R;
import com.jddmob.dogsound.main.MainActivity;
import com.jddmob.dogsound.main.widget.VoiceButton;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class VoiceListAdapterTest {

    @Test
    public void rowsShowTheSoundsWithAnAdAfterTheFourthAndPlayTheirClips() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.voiceList);
        // Tall enough for every row to be laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 5000);

        // null marks the ad at position 4. Seven rows means six sounds from voice_list.json.
        String[] titles = {"开心的叫声", "饿了要吃的", "想出去玩", "警惕陌生人", null, "撒娇哼哼", "生气低吼"};
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (titles[i] == null) {
                // The ad row's frame holds the banner TextView that AdManager added as its only
                // child.
                TextView banner = (TextView) ((ViewGroup) ((AdViewHolder) holder).itemView).getChildAt(0);
                assertEquals("广告 ad_feed_voice_list", banner.getText().toString());
                continue;
            }
            VoiceListAdapter.VoiceViewHolder row = (VoiceListAdapter.VoiceViewHolder) holder;
            assertEquals(titles[i], row.titleView.getText().toString());
            // Sound numbers skip the ad row, so position 5 is sound 4 and position 6 is sound 5.
            int n = i < 4 ? i : i - 1;
            // The image request sits in this view tag. Its string form is expected to contain the
            // URI built by AssetUtils.toAssetUri.
            Object cover = row.coverView.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
            assertTrue(String.valueOf(cover), String.valueOf(cover).contains("file:///android_asset/dog/image/dog" + n + ".png"));
            assertEquals("dog/audio/dog" + n + ".mp3", row.voiceButton.assetPath);
        }

        // Applies to MediaPlayers created by the clicks below, each reporting a 500 ms clip.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        VoiceButton button = ((VoiceListAdapter.VoiceViewHolder) list.findViewHolderForAdapterPosition(0)).voiceButton;
        assertEquals("播放", button.getText().toString());
        // Play, stop, then play again. The 500 ms idle lets the last clip complete and restore the
        // play label.
        button.performClick();
        assertEquals("停止", button.getText().toString());
        button.performClick();
        assertEquals("播放", button.getText().toString());
        button.performClick();
        assertEquals("停止", button.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("播放", button.getText().toString());
    }
}
