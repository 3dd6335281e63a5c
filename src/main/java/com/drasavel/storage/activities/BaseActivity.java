/*
 * Inflates the shared layout and shows the subclass's first fragment only on a fresh start. Hosted
 * fragments then drive the action bar, the fragment container and the floating action button
 * through the callback methods. setFragment replaces whatever is in the container and can record
 * the change on the back stack. The Up arrow is routed to onBackPressed, so it undoes the same
 * back-stack step as the system back key.
 */
package com.drasavel.storage.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.drasavel.storage.ActivityCallbacks;
import com.drasavel.storage.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Hosts one fragment at a time in R.id.container and answers the fragments' ActivityCallbacks.
 * Subclasses choose the first fragment.
 */
public abstract class BaseActivity extends AppCompatActivity implements ActivityCallbacks {

    /**
     * Looked up in onCreate before any fragment is created, so it is set by the time subclasses or
     * fragments use it.
     */
    protected FloatingActionButton fab;

    /**
     * The fragment shown when the activity is first created, or null for none.
     */
    protected abstract Fragment createFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        fab = findViewById(R.id.fab);
        // On a recreation the fragment manager restores the earlier fragments itself, and creating
        // one here too would put a second copy over them.
        if (savedInstanceState == null) {
            Fragment fragment = createFragment();
            if (fragment != null) {
                // The first fragment gets no back-stack entry, so pressing back from it leaves the
                // activity rather than emptying the container.
                setFragment(fragment, false, null);
            }
        }
    }

    /**
     * A null title hides the action bar.
     */
    @Override
    public void setActionBarTitle(String title, boolean showBackButton) {
        ActionBar actionBar = getSupportActionBar();
        // A theme without an action bar turns every title call into a no-op.
        if (actionBar == null) return;
        if (title == null) {
            actionBar.hide();
            return;
        }
        actionBar.show();
        actionBar.setTitle(title);
        actionBar.setDisplayHomeAsUpEnabled(showBackButton);
    }

    @Override
    public void setActionBarTitle(int titleId, boolean showBackButton) {
        setActionBarTitle(getString(titleId), showBackButton);
    }

    @Override
    public void setFragment(Fragment fragment, boolean addToBackStack, String tag) {
        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, tag);
        if (addToBackStack) {
            // The tag names the back-stack entry as well as the fragment, and null is accepted for
            // both.
            transaction.addToBackStack(tag);
        }
        // commit schedules the transaction rather than running it at once, and it throws if called
        // after the activity's state has been saved.
        transaction.commit();
    }

    @Override
    public void setFabVisibility(boolean visible) {
        // GONE rather than INVISIBLE, so the button also gives up its space in the layout.
        fab.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Acts like the back key: it pops the last back-stack entry, or finishes the activity
            // when there is none.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
