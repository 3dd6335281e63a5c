package com.drasavel.storage.activities;

import androidx.fragment.app.Fragment;

import com.drasavel.storage.fragments.LoginFragment;

/**
 * The launcher: shows the login screen.
 */
public class StartupActivity extends BaseActivity {

    @Override
    protected Fragment createFragment() {
        return new LoginFragment();
    }
}
