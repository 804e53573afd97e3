/*
 * Main screen. onCreate fills the sound list from an asset JSON file and wires two buttons, each
 * of which pushes a translator fragment into the container above the list. loadVoiceList reads
 * dog/voice_list.json through AssetUtils, builds voice rows, mixes in ad rows, and hands the whole
 * list to the adapter once. open puts every fragment on the back stack, so Back removes the
 * translator and leaves the container empty.
 */
package com.jddmob.dogsound.main;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.common.ad.AdData;
import app.common.util.AssetUtils;
import app.valtenix.ui.HumanToPetFragment;
import app.valtenix.ui.PetToHumanFragment;
import app.valtenix.ui.VoiceListAdapter;
import app.valtenix.ui.VoiceListAdapter.ListItem;
import app.valtenix.ui.model.VoiceData;

import com.jddmob.dogsound.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The list of dog sounds, with a button into each translator.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        RecyclerView voiceList = findViewById(R.id.voiceList);
        voiceList.setLayoutManager(new LinearLayoutManager(this));
        VoiceListAdapter adapter = new VoiceListAdapter();
        voiceList.setAdapter(adapter);
        // Runs on the main thread during creation. A missing file or malformed JSON at the top
        // level leaves the list empty instead of failing.
        adapter.setItems(loadVoiceList());
        // Each click builds a new fragment instance, and each click adds another back-stack entry,
        // so two clicks need two Backs.
        findViewById(R.id.humanToPetButton).setOnClickListener(v -> open(new HumanToPetFragment()));
        findViewById(R.id.petToHumanButton).setOnClickListener(v -> open(new PetToHumanFragment()));
    }

    public void open(Fragment fragment) {
        // replace removes whatever fragment fragmentContainer holds. commit is asynchronous, so
        // the new fragment can be found only after the main looper runs, which is why the tests
        // idle before looking it up.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).addToBackStack(null).commit();
    }

    /**
     * A parse error keeps the items read before it; an ad row follows every fourth sound.
     */
    public ArrayList<ListItem> loadVoiceList() {
        ArrayList<ListItem> items = new ArrayList<>();
        String jsonString = AssetUtils.readText(this, "dog/voice_list.json");
        // readText returns "" for a missing or unreadable asset, so that case returns the empty
        // list without attempting to parse.
        if (TextUtils.isEmpty(jsonString)) {
            return items;
        }
        try {
            // A missing key or a wrong type anywhere throws into the empty catch. For example, a
            // bad third entry leaves the first two sounds plus no ad row.
            JSONArray list = new JSONObject(jsonString).getJSONArray("voice_list");
            for (int i = 0; i < list.length(); i++) {
                JSONObject object = list.getJSONObject(i);
                VoiceData data = new VoiceData();
                data.title = object.getString("title");
                data.imagePath = object.getString("image");
                data.audioPath = object.getString("audio");
                items.add(new ListItem.VoiceItem(data));
                // Ads follow indexes 3, 7, 11 and so on. With six sounds the rows are sound0 to
                // sound3, an ad, then sound4 and sound5, seven rows in all.
                if (i % 4 == 3) {
                    items.add(new ListItem.AdItem(new AdData("ad_feed_voice_list")));
                }
            }
        } catch (Exception e) {

        }
        return items;
    }
}
