package com.drasavel.storage.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.drasavel.storage.fragments.HomeFragment;

/**
 * The home screen. Its floating action button, shown by the screens above the home screen (the
 * profile), opens the gate through the home screen's GateManager.
 */
public class HomeActivity extends BaseActivity {

    private HomeFragment homeFragment;

    /**
     * Nothing reads the flag; it is kept because callers pass it.
     */
    public static Intent createIntent(Context context, boolean flag) {
        return new Intent(context, HomeActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The home fragment stays attached while another screen replaces it on the back stack, so
        // it is kept as it attaches (also when it is restored) rather than looked up in the
        // container.
        getSupportFragmentManager().addFragmentOnAttachListener((manager, fragment) -> {
            if (fragment instanceof HomeFragment) {
                homeFragment = (HomeFragment) fragment;
            }
        });
        super.onCreate(savedInstanceState);
        fab.setOnClickListener(v -> {
            if (homeFragment != null) {
                homeFragment.gateManager.showGatesDialogIfNeeded(this);
            }
        });
    }

    @Override
    protected Fragment createFragment() {
        return HomeFragment.getInstance();
    }
}
