/*
 * Both buttons call answer, which stores the choice and the seen flag before popping the back
 * stack. The fragment must have been added with a back-stack entry for the pop to close it.
 */
package com.drasavel.storage.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drasavel.storage.R;
import com.drasavel.storage.utils.PrefsHelper;

/**
 * Offers fingerprint sign-in once. Either answer is stored, marks the offer as seen and goes back.
 */
public class FingerprintFragment extends BaseFragment {

    public static FingerprintFragment getInstance() {
        return new FingerprintFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fingerprint_fragment, container, false);
        view.findViewById(R.id.enable).setOnClickListener(v -> answer(true));
        view.findViewById(R.id.not_now).setOnClickListener(v -> answer(false));
        return view;
    }

    private void answer(boolean enabled) {
        prefsHelper.setBoolean(PrefsHelper.FINGERPRINT_ENABLED, enabled);
        // Set for both answers, so "not now" counts as seen just as enabling does.
        prefsHelper.setSeenFingerPrintDialog();
        getParentFragmentManager().popBackStack();
    }
}
