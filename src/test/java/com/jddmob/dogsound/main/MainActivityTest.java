/*
 * Robolectric test that MainActivity shows list rows on start, and that each translator button
 * puts the matching fragment in the container with its own banner placement. Back empties the
 * container between the two checks.
 */
package com.jddmob.dogsound.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.valtenix.ui.HumanToPetFragment;
import app.valtenix.ui.PetToHumanFragment;

import com.jddmob.dogsound.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheListAndEachButtonOpensItsTranslator() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.voiceList);
        // setup takes the activity through resume to visible, so the list has laid out rows.
        assertTrue(list.getChildCount() > 0);

        assertTranslatorOpens(activity, R.id.humanToPetButton, HumanToPetFragment.class, "广告 ad_banner_human_to_pet");
        // Back pops the transaction added by open. The idle lets the pop run before the container
        // is checked.
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer));
        assertTranslatorOpens(activity, R.id.petToHumanButton, PetToHumanFragment.class, "广告 ad_banner_pet_to_human");
    }

    private static void assertTranslatorOpens(MainActivity activity, int buttonId, Class<?> screen, String banner) {
        activity.findViewById(buttonId).performClick();
        // The fragment transaction commits asynchronously, so the looper must run before the
        // fragment can be found.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        assertEquals(screen, fragment.getClass());
        // The banner container belongs to the fragment's view. Its first child is the strip naming
        // that screen's placement.
        ViewGroup bannerContainer = fragment.requireView().findViewById(R.id.bannerContainer);
        assertEquals(banner, ((TextView) bannerContainer.getChildAt(0)).getText().toString());
    }
}
