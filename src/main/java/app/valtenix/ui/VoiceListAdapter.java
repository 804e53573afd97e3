/*
 * Adapts a mixed list of voice entries and ad slots for a RecyclerView. Each ListItem carries its
 * view type, which getItemViewType reports. onCreateViewHolder builds the matching holder, and
 * onBindViewHolder casts both item and holder to that type. VoiceViewHolder shows a title, a cover
 * loaded from assets with Glide and an asset audio on a VoiceButton. Ad rows are handled by
 * AdViewHolder.
 */
package app.valtenix.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.common.ad.AdData;
import app.common.ad.AdViewHolder;
import app.common.util.AssetUtils;

import app.valtenix.ui.model.VoiceData;

import com.bumptech.glide.Glide;
import com.jddmob.dogsound.R;
import com.jddmob.dogsound.main.widget.VoiceButton;

import java.util.ArrayList;

public class VoiceListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public ArrayList<ListItem> items = new ArrayList<>();

    /**
     * Keeps the given list object itself and redraws every row; later changes to that list need
     * another notify call.
     */
    public void setItems(ArrayList<ListItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).viewType;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ListItem item = items.get(position);
        // The casts rely on each subclass fixing its type in its constructor: VoiceItem uses 1 and
        // AdItem uses 2. A row of another type binds nothing.
        switch (getItemViewType(position)) {
            case ListItem.VIEW_TYPE_VOICE: {
                ((VoiceViewHolder) holder).bind(((ListItem.VoiceItem) item).voiceData);
                break;
            }
            case ListItem.VIEW_TYPE_AD: {
                ((AdViewHolder) holder).bind(((ListItem.AdItem) item).adData);
                break;
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any type other than VIEW_TYPE_VOICE or VIEW_TYPE_AD reaches the throw, so every item in
        // the list needs one of these two.
        switch (viewType) {
            case ListItem.VIEW_TYPE_VOICE: {
                return VoiceViewHolder.create(parent);
            }
            case ListItem.VIEW_TYPE_AD: {
                return AdViewHolder.create(parent);
            }
        }
        throw new ClassCastException("Unknown viewType");
    }

    public static class VoiceViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public ImageView coverView;
        public VoiceButton voiceButton;

        public VoiceViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title);
            coverView = itemView.findViewById(R.id.coverImage);
            voiceButton = itemView.findViewById(R.id.voiceBtn);
        }

        public static VoiceViewHolder create(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_voice_overview, parent, false);
            return new VoiceViewHolder(view);
        }

        /**
         * VoiceData paths are relative to assets: imagePath under dog/image/ and audioPath under
         * dog/audio/. The placeholder shows until Glide has loaded the cover.
         */
        public void bind(VoiceData data) {
            titleView.setText(data.title);
            Glide.with(coverView).load(AssetUtils.toAssetUri("dog/image/" + data.imagePath)).placeholder(R.drawable.big_head_default).into(coverView);
            voiceButton.setAssetVoice("dog/audio/" + data.audioPath);
        }
    }

    /**
     * Base row holding only the type. A plain ListItem built with 1 or 2 passes view creation but
     * fails the cast in onBindViewHolder, so rows use the two subclasses.
     */
    public static class ListItem {
        public static final int VIEW_TYPE_VOICE = 1;
        public static final int VIEW_TYPE_AD = 2;

        public int viewType;

        public ListItem(int type) {
            viewType = type;
        }

        public static class VoiceItem extends ListItem {
            public VoiceData voiceData;

            public VoiceItem(VoiceData data) {
                super(VIEW_TYPE_VOICE);
                voiceData = data;
            }
        }

        public static class AdItem extends ListItem {
            public AdData adData;

            public AdItem(AdData ad) {
                super(VIEW_TYPE_AD);
                adData = ad;
            }
        }
    }
}
