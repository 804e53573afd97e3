/*
 * Holds one ad row in a RecyclerView. create builds an empty frame as wide as the list, and bind
 * hands that frame and the row's placement to the shared AdManager, which fills it.
 */
package app.common.ad;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class AdViewHolder extends RecyclerView.ViewHolder {

    public AdViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    public static AdViewHolder create(ViewGroup parent) {
        FrameLayout view = new FrameLayout(parent.getContext());
        // Wrap-content height lets the row take whatever height the banner put into the frame
        // needs.
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new AdViewHolder(view);
    }

    public void bind(AdData data) {
        AdManager.getInstance().showBanner(data.placement, itemView);
    }
}
