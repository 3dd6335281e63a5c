package com.drasavel.storage;

import androidx.fragment.app.Fragment;

/**
 * Implemented by the activities that host fragments, so a fragment can set the action bar, show
 * another fragment and toggle the floating action button.
 */
public interface ActivityCallbacks {
    void setActionBarTitle(String title, boolean showBackButton);

    void setActionBarTitle(int titleId, boolean showBackButton);

    void setFragment(Fragment fragment, boolean addToBackStack, String tag);

    void setFabVisibility(boolean visible);
}
