/*
 * Packs the balance, service data and unit into the intent as JSON strings. On a fresh start it
 * shows the payment fragment for the unit, and only the unit extra is read back here.
 */
package com.drasavel.storage.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.drasavel.storage.gates.PayUnitFragment;
import com.drasavel.storage.models.Balance;
import com.drasavel.storage.models.ServiceData;
import com.drasavel.storage.models.Unit;
import com.drasavel.storage.utils.GsonHelper;

/**
 * Shows PayUnitFragment for the unit. The fragment goes on the back stack, because it closes
 * itself with popBackStack once the payment succeeds; the activity finishes when the stack is
 * empty.
 */
public class PayBillActivity extends BaseActivity {
    private static final String BALANCE_EXTRA = "balance";
    private static final String SERVICE_DATA_EXTRA = "service_data";
    private static final String UNIT_EXTRA = "unit";

    public static Intent createIntent(Context context, Balance balance, ServiceData serviceData, Unit unit) {
        return new Intent(context, PayBillActivity.class)
                .putExtra(BALANCE_EXTRA, GsonHelper.toJson(balance))
                .putExtra(SERVICE_DATA_EXTRA, GsonHelper.toJson(serviceData))
                .putExtra(UNIT_EXTRA, GsonHelper.toJson(unit));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any fragment is added. The first push raises the count to one, so only
        // the pop that empties the stack finishes the activity.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                finish();
            }
        });
        // On a recreation the restored back stack already holds the payment fragment.
        if (savedInstanceState == null) {
            Unit unit = GsonHelper.fromJson(getIntent().getStringExtra(UNIT_EXTRA), Unit.class);
            // Added with a back-stack entry, unlike BaseActivity's first fragment, so its
            // popBackStack empties the stack and triggers the listener above.
            setFragment(PayUnitFragment.newInstance(unit), true, null);
        }
    }

    @Override
    protected Fragment createFragment() {
        // Returning null keeps BaseActivity from adding a fragment without a back-stack entry,
        // because the listener could never see such a fragment leave.
        return null;
    }
}
