/*
 * Runs a move-out notice as a chain of dialogs. doMoveOut opens a date picker set to today. The
 * picked date opens a confirmation naming the unit and the date. Send hands over to sendMoveOut,
 * which shows a progress dialog while ApiService.moveOut runs and then reports the outcome in an
 * alert.
 */
package com.drasavel.storage.utils;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;

import androidx.appcompat.app.AlertDialog;

import com.drasavel.storage.R;
import com.drasavel.storage.models.Unit;
import com.drasavel.storage.services.ApiService;

import java.util.Calendar;
import java.util.Date;

/**
 * The move-out notice: a date is picked and confirmed, then sent, and the result is told.
 */
public class MoveOutUtils {

    public static void doMoveOut(final Activity activity, final Unit unit) {
        Calendar today = Calendar.getInstance();
        new DatePickerDialog(activity, (picker, year, month, day) -> {
            Calendar chosen = Calendar.getInstance();
            // set replaces only the year, month and day, so the current time of day stays. The
            // month is zero-based, as the picker passes it.
            chosen.set(year, month, day);
            Date date = chosen.getTime();
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.home_move_out_title)
                    .setMessage(activity.getString(R.string.home_move_out_confirm, unit.unitName,
                            DateDisplayUtils.MONTH_YEAR_DAY_DISPLAY_PATTERN.format(date)))
                    .setNegativeButton(R.string.dismiss, null)
                    .setPositiveButton(R.string.send, (dialog, which) -> sendMoveOut(activity, unit, date))
                    .show();
        }, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)).show();
    }

    private static void sendMoveOut(Activity activity, Unit unit, Date date) {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.home_sending));
        progressDialog.show();
        ApiService.moveOut(unit, date, (success, error) -> {
            progressDialog.dismiss();
            // The reply can arrive after the activity has started closing, and then no result
            // dialog is shown.
            if (activity.isFinishing()) return;
            // A null success counts as a failure, so a missing result is never reported as a sent
            // notice.
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.home_move_out_title)
                    .setMessage(success != null && success ? R.string.home_move_out_success : R.string.home_move_out_failed)
                    .setPositiveButton(R.string.dismiss, null)
                    .show();
        });
    }
}
