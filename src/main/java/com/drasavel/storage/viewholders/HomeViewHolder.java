package com.drasavel.storage.viewholders;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.drasavel.storage.R;

/**
 * One row of the home screen. A row is grey until a style colours it: red for a problem (past
 * due, alarm going off), blue for the normal state, green for a disarmed alarm.
 */
public class HomeViewHolder extends RecyclerView.ViewHolder {
    public final View mView;
    public final TextView titleView;
    public final TextView subtitleView;
    public final TextView topDetailView;
    public final TextView bottomDetailView;
    public final ImageView checkmarkView;
    private final Context context;

    public HomeViewHolder(View view, Context context) {
        super(view);
        this.context = context;
        mView = view;
        titleView = view.findViewById(R.id.title);
        subtitleView = view.findViewById(R.id.subtitle);
        topDetailView = view.findViewById(R.id.top_detail);
        bottomDetailView = view.findViewById(R.id.bottom_detail);
        checkmarkView = view.findViewById(R.id.checkmark);
    }

    public void redStyle() {
        setColors(R.color.home_red);
    }

    public void blueStyle() {
        setColors(R.color.dark_blue);
    }

    public void greenStyle() {
        setColors(R.color.home_green);
    }

    private void setColors(int backgroundColor) {
        mView.setBackgroundColor(ContextCompat.getColor(context, backgroundColor));
        int textColor = ContextCompat.getColor(context, R.color.white);
        titleView.setTextColor(textColor);
        subtitleView.setTextColor(textColor);
        topDetailView.setTextColor(textColor);
        bottomDetailView.setTextColor(textColor);
    }
}
