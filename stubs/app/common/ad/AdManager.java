// Stand-in for the ad service: banners are plain placeholder strips and a reward ad counts as
// watched at once. No ad network is called.
package app.common.ad;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class AdManager {

    private static final AdManager instance = new AdManager();

    public static AdManager getInstance() {
        return instance;
    }

    /**
     * Replaces what the container holds with one strip reading "广告 " + placement.
     */
    public void showBanner(String placement, View container) {
        ViewGroup group = (ViewGroup) container;
        group.removeAllViews();
        TextView banner = new TextView(container.getContext());
        banner.setText("广告 " + placement);
        banner.setTextColor(Color.BLACK);
        banner.setBackgroundColor(Color.LTGRAY);
        banner.setPadding(16, 16, 16, 16);
        group.addView(banner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void showRewardAd(Activity activity, String placement, Runnable onRewarded) {
        onRewarded.run();
    }
}
