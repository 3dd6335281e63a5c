package com.drasavel.storage.activities;

import androidx.fragment.app.Fragment;

import com.drasavel.storage.BuildConfig;
import com.drasavel.storage.fragments.LoginFragment;
import com.drasavel.storage.utils.PrefsHelper;

/**
 * The launcher: stores the build's customer id and shows the login screen.
 */
public class StartupActivity extends BaseActivity {

    @Override
    protected Fragment createFragment() {
        // The customer whose locations are listed until the customer itself has loaded.
        new PrefsHelper(getApplication()).setCustomerId(BuildConfig.CUSTOMER_ID);
        return new LoginFragment();
    }
}
