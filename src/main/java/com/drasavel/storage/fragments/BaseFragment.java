/*
 * In onAttach each fragment gets a new PrefsHelper and builds its StorageManager and
 * FragmentLogicHelper on it, so the three share one helper. The fields stay null until attach and
 * are set before onCreate. The four-argument dialog helpers and hideSoftKeyboard return at once
 * when the fragment has no activity.
 */
package com.drasavel.storage.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.drasavel.storage.ActivityCallbacks;
import com.drasavel.storage.R;
import com.drasavel.storage.utils.FragmentLogicHelper;
import com.drasavel.storage.utils.PrefsHelper;
import com.drasavel.storage.utils.StorageManager;

/**
 * Gives every screen the helpers and the host's callbacks before its onCreate runs.
 */
public class BaseFragment extends Fragment {
    public PrefsHelper prefsHelper;
    public StorageManager storageManager;
    public FragmentLogicHelper fragmentLogicHelper;
    /**
     * Null when the host does not implement ActivityCallbacks, so screens that call it need a
     * BaseActivity host.
     */
    protected ActivityCallbacks activityCallback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ActivityCallbacks) {
            activityCallback = (ActivityCallbacks) context;
        }
        // getActivity is already the attached host at this point.
        prefsHelper = new PrefsHelper(getActivity().getApplication());
        storageManager = new StorageManager(prefsHelper);
        fragmentLogicHelper = new FragmentLogicHelper(prefsHelper);
    }

    public void showAlertDialog(String message) {
        // Resolves its strings before the overload checks for an activity, so call it only while
        // attached, as callers do after checking getActivity.
        showAlertDialog(getString(R.string.app_name), message, getString(R.string.dismiss), null);
    }

    public void showAlertDialog(String title, String message, String button, DialogInterface.OnClickListener listener) {
        // Returns quietly when detached, for example when a request finishes after the screen is
        // gone.
        if (getActivity() == null) return;
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, listener)
                .show();
    }

    /**
     * Like showAlertDialog, with a Dismiss button beside the confirming one.
     */
    public void showConfirmDialog(String title, String message, String button, DialogInterface.OnClickListener listener) {
        if (getActivity() == null) return;
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(R.string.dismiss, null)
                .setPositiveButton(button, listener)
                .show();
    }

    public void showForceUpdate() {
        showAlertDialog(getString(R.string.update_required));
    }

    public void hideSoftKeyboard() {
        // With nothing focused there is no window token to pass, so there is nothing to hide.
        if (getActivity() == null || getActivity().getCurrentFocus() == null) return;
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
    }

    public void showKeyboard(View view) {
        // Focus comes first because showSoftInput acts only on the focused view.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }
}
