/*
 * Turns a location, the customer's unit, balance and alarm into the rows of a home screen, binds
 * each row to a HomeViewHolder and sends taps to a listener. setupTitles fills two parallel lists,
 * titles and subtitles, from the current state. onBindViewHolder reads both lists at the row's
 * position, then switches on the title text to fill in details, set colors and attach the click
 * callback. The constructor and addAlarm both rebuild the lists, so the row count and row order
 * always follow the latest state.
 */
package com.drasavel.storage.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.drasavel.storage.R;
import com.drasavel.storage.models.Alarm;
import com.drasavel.storage.models.Balance;
import com.drasavel.storage.models.Location;
import com.drasavel.storage.models.Unit;
import com.drasavel.storage.viewholders.HomeViewHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class HomeRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Parses timestamps with milliseconds and a numeric zone offset, such as
     * "...T10:15:00.000-0500". OUT_FORMAT renders the parsed instant as month/day/year in the
     * default time zone. Both formatters are static, so every adapter instance shares them.
     */
    public static final SimpleDateFormat IN_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    private static final SimpleDateFormat OUT_FORMAT = new SimpleDateFormat("MM/dd/yyyy");

    /**
     * Every position returns this one type, so every row uses the same home_view_holder layout.
     */
    private final int ROW_VIEW_TYPE = 100;

    /**
     * Index i of titles and index i of subtitles describe row i. setupTitles always adds to both
     * lists together, so their sizes match.
     */
    private List<String> titles;
    private List<String> subtitles;
    private Context context;

    private Location location;
    private Balance balance;
    private Unit unit;
    private Alarm alarm;

    /**
     * These are constant variables, so they can serve as case labels in onBindViewHolder. Changing
     * one of these strings changes both the text shown on screen and the switch match.
     */
    private final String payBillTitle = "Pay Bill";
    private final String moveInTitle = "Rent Unit/Pricing";
    private final String moveOutTitle = "Move Out Notice";
    private final String openGateTitle = "Open Gate";
    private final String openUnitTitle = "Open Unit";
    private final String reportTitle = "Report Issue";
    private final String addUnitTitle = "Add Unit";
    private final String alarmTitle = "Alarm";

    /**
     * @param mListener callback interface called when a row is touched
     */
    public HomeRecyclerViewAdapter(Location location, Balance balance, Unit unit, Alarm alarm,
                                   OnClickedInteractionListener mListener, Context context) {
        this.mListener = mListener;
        this.context = context;

        this.location = location;
        this.balance = balance;
        this.unit = unit;
        this.alarm = alarm;

        // The lists must exist before getItemCount or onBindViewHolder runs, so they are built
        // here.
        setupTitles();
    }

    /**
     * Adding or removing the Alarm row changes the row count, so the adapter rebinds every row
     * instead of updating a single position.
     */
    public void addAlarm(Alarm alarm) {
        this.alarm = alarm;
        setupTitles();
        notifyDataSetChanged();
    }

    /**
     * Row order follows the order of these checks. location must be non-null because it is read
     * unconditionally. For example, a unit that is not primary, rentals allowed, move-out allowed,
     * a fence present, report hidden and no alarm gives the rows Pay Bill, Rent Unit/Pricing and
     * Open Gate. With no unit and rentals off, the only row is Add Unit, plus Alarm if there is
     * one.
     */
    public void setupTitles() {
        boolean hasUnit = (unit != null);

        titles = new ArrayList<>();
        subtitles = new ArrayList<>();

        if (hasUnit) {
            titles.add(payBillTitle);
            subtitles.add("Amount Due");
        }

        if (location.allowRentals) {
            titles.add(moveInTitle);
            subtitles.add("Date moved in");
        }

        // hasUnit is tested first, so unit.primary is never read when unit is null.
        if (hasUnit && location.allowMoveOut && unit.primary) {
            titles.add(moveOutTitle);
            subtitles.add("Paid through");
        }

        if (location.fencePresent && hasUnit) {
            titles.add(openGateTitle);
            subtitles.add("Access Available");
        }

        if (hasUnit) {
            if (location.showReportIssue) {
                titles.add(reportTitle);
                subtitles.add("Send pic to management");
            }
        } else {
            titles.add(addUnitTitle);
            subtitles.add("Add a rented unit");
        }

        if (alarm != null) {
            titles.add(alarmTitle);
            // The subtitle is left empty because binding replaces both the title and the subtitle
            // based on the alarm's state.
            subtitles.add("");
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_view_holder, parent, false);
        return new HomeViewHolder(view, this.context);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        HomeViewHolder viewHolder = (HomeViewHolder) holder;

        String title = titles.get(position);
        String subTitle = subtitles.get(position);

        viewHolder.titleView.setText(title);
        viewHolder.subtitleView.setText(subTitle);

        // The text set just above is the default. Some cases overwrite it. The Pay Bill and Open
        // Gate cases read unit without a null check; setupTitles adds those rows only when a unit
        // exists.
        switch (title) {
            case moveInTitle: {
                viewHolder.mView.setContentDescription("movein-cell");

                // With no move-in date, the row becomes an offer to rent rather than a record of
                // the move-in.
                if (balance != null && balance.moveInDate != null) {
                    viewHolder.bottomDetailView.setText(movedInDate());
                } else {
                    viewHolder.subtitleView.setText("Rent a new Storage Unit");
                }

                viewHolder.mView.setOnClickListener(view -> mListener.onMoveInClicked());
                break;
            }
            case moveOutTitle:
                viewHolder.mView.setContentDescription("moveout-cell");

                viewHolder.bottomDetailView.setText(moveOutDate());

                viewHolder.mView.setOnClickListener(view -> mListener.onMoveOutClicked());
                break;
            case openGateTitle:
                viewHolder.mView.setContentDescription("opengate-cell");

                // A locked unit shows red, shows a past-due message and hides the checkmark.
                // Otherwise the unit's access code is inserted into the access_available string.
                if (unit.locked) {
                    viewHolder.redStyle();
                    viewHolder.subtitleView.setText("Account past due");
                    viewHolder.checkmarkView.setVisibility(View.GONE);
                } else {
                    viewHolder.subtitleView.setText(context.getString(R.string.access_available, unit.accessCode));
                    viewHolder.checkmarkView.setVisibility(View.VISIBLE);
                    viewHolder.blueStyle();
                }

                viewHolder.mView.setOnClickListener(view -> mListener.onOpenGateClicked());
                break;
            case payBillTitle:
                viewHolder.mView.setContentDescription("paybill-cell");

                // The due date goes in the top detail and the amount in the bottom detail. A
                // missing balance yields an empty date and "$0.00".
                viewHolder.topDetailView.setText(dueDate());
                viewHolder.bottomDetailView.setText(amountDue());

                if (unit.locked) {
                    viewHolder.redStyle();
                } else {
                    viewHolder.blueStyle();
                }

                viewHolder.mView.setOnClickListener(view -> mListener.onPayBilLClicked());
                break;
            case reportTitle:
                viewHolder.mView.setContentDescription("report-cell");

                viewHolder.mView.setOnClickListener(view -> mListener.onReportIssueClicked());
                break;
            case addUnitTitle:
                viewHolder.mView.setContentDescription("addunit-cell");

                viewHolder.mView.setOnClickListener(view -> mListener.onAddUnitClicked());
                break;
            case alarmTitle:
                viewHolder.mView.setContentDescription("alarm-cell");

                // There are three states: armed with a last status of "alarming" in any case shows
                // red with the office phone; armed otherwise shows blue; disarmed shows green. A
                // null lastStatus counts as not alarming.
                if (alarm.armed) {
                    if (alarm.lastStatus != null && alarm.lastStatus.equalsIgnoreCase("alarming")) {
                        viewHolder.titleView.setText("Unauthorized Entry");
                        viewHolder.subtitleView.setText(String.format("Contact office %s", location.phone));
                        viewHolder.redStyle();
                    } else {
                        viewHolder.titleView.setText("Alarm Armed");
                        viewHolder.subtitleView.setText("Tap to Disarm");
                        viewHolder.blueStyle();
                    }
                } else {
                    viewHolder.titleView.setText("Alarm Disarmed");
                    viewHolder.subtitleView.setText("Tap to Arm");
                    viewHolder.greenStyle();
                }

                viewHolder.mView.setOnClickListener(view -> mListener.onAlarmClicked());
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        return ROW_VIEW_TYPE;
    }

    @Override
    public int getItemCount() {
        return titles.size();
    }

    /**
     * Called only when balance and its move-in date are non-null. A parse failure yields an empty
     * string.
     */
    private String movedInDate() {
        try {
            Date date = IN_FORMAT.parse(balance.moveInDate);
            return OUT_FORMAT.format(date);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The due day is one day after the paid-through date: 86,400,000 ms are added before
     * formatting. The catch also covers a null balance, which produces an empty string.
     */
    private String dueDate() {
        try {
            Date date = IN_FORMAT.parse(balance.paidThroughDate);
            Date tomorrow = new Date(date.getTime() + TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS));
            return String.format("Due %s", OUT_FORMAT.format(tomorrow));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Unlike dueDate, this shows the paid-through date itself with no shift.
     */
    private String moveOutDate() {
        try {
            Date date = IN_FORMAT.parse(balance.paidThroughDate);
            return OUT_FORMAT.format(date);
        } catch (Exception e) {
            return "";
        }
    }
    private String amountDue() {
        if (null == balance) {
            return "$0.00";
        } else {
            // advancePayment is a nullable Boolean, so it is null-checked before unboxing. True
            // shows 0.0 whatever totalBalance holds.
            double amountDue = (null != balance.advancePayment && balance.advancePayment) ? 0.0 : balance.totalBalance;
            return context.getString(R.string.price, amountDue);
        }
    }

    /**
     * Set once in the constructor. Each row's click lambda reads it when the tap happens.
     */
    private OnClickedInteractionListener mListener;

    /**
     * There is one callback for each kind of row that onBindViewHolder can bind.
     */
    public interface OnClickedInteractionListener {
        void onPayBilLClicked();

        void onMoveInClicked();

        void onMoveOutClicked();

        void onOpenGateClicked();

        void onAlarmClicked();

        void onReportIssueClicked();

        void onAddUnitClicked();
    }
}
