/*
 * Base fragment that gives each screen the single AdManager and a shortcut for showing a reward
 * ad. The shortcut passes the host activity, the placement and onRewarded on to the manager.
 */
package app.common.ui.base;

import androidx.fragment.app.Fragment;

import app.common.ad.AdManager;

public class BaseFragment extends Fragment {

    public BaseFragment(int layoutId) {
        super(layoutId);
    }

    public AdManager getAdManager() {
        return AdManager.getInstance();
    }

    public void showRewardAd(String placement, Runnable onRewarded) {
        // requireActivity throws IllegalStateException when the fragment is not attached, so call
        // this only while the fragment is attached.
        getAdManager().showRewardAd(requireActivity(), placement, onRewarded);
    }
}
