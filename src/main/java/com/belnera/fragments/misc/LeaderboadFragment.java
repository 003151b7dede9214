/*
 * Loads and lists the company ranking for a period and metric chosen in two spinners. getRootView
 * inflates the layout and keeps the list and spinners. initUI then preselects the month and makes
 * the fragment the listener of both spinners. Every selection, from either spinner, rebuilds the
 * date range from the current period and asks the server for ranks with the metric's position. A
 * good response replaces the list's adapter, and RanksAdapter fills its rows.
 */
package com.belnera.fragments.misc;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belnera.R;
import com.belnera.fragments.SPFragment;
import com.belnera.models.LocalUser;
import com.belnera.retrofit.Rank;
import com.belnera.retrofit.ServiceGenerator;
import com.belnera.retrofit.SpotioEndpoint;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The company's ranking for the chosen period (from its start to today) and metric: each user's
 * rank, a mark of the move since the period before, and units.
 */
public class LeaderboadFragment extends SPFragment implements AdapterView.OnItemSelectedListener {

    /** The field each period of R.array.leaderboard_periods starts at: week, month, year. */
    private static final int[] PERIOD_FIELDS = {Calendar.DAY_OF_WEEK, Calendar.DAY_OF_MONTH, Calendar.DAY_OF_YEAR};
    /**
     * Position of the month in the period spinner, which matches index 1 of PERIOD_FIELDS
     * (DAY_OF_MONTH).
     */
    private static final int THIS_MONTH = 1;

    private ListView mRanksListView;
    private TextView mEmptyTextView;
    private Spinner mPeriodSpinner;
    private Spinner mMetricSpinner;

    public static LeaderboadFragment getInstance() {
        return new LeaderboadFragment();
    }

    @Override
    public View getRootView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_leaderboard, container, false);
        mRanksListView = view.findViewById(R.id.leaderboard_list_view);
        mEmptyTextView = view.findViewById(R.id.leaderboard_empty_text_view);
        // While the list has no adapter or an empty one, it is hidden and this text is shown, so
        // the screen has content before the first response.
        mRanksListView.setEmptyView(mEmptyTextView);
        mPeriodSpinner = view.findViewById(R.id.leaderboard_period_spinner);
        mMetricSpinner = view.findViewById(R.id.leaderboard_metric_spinner);
        return view;
    }

    @Override
    public void initUI() {
        setHasOptionsMenu(true);
        getActionBar().setTitle(R.string.leaderboard);
        // Each spinner reports its selection once laid out, which loads the ranks.
        mPeriodSpinner.setSelection(THIS_MONTH);
        mPeriodSpinner.setOnItemSelectedListener(this);
        mMetricSpinner.setOnItemSelectedListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Both spinners share this listener, so whichever one changed, both current positions are
        // read. The period spinner needs the three entries of PERIOD_FIELDS in the same order, or
        // this index is out of range.
        int field = PERIOD_FIELDS[mPeriodSpinner.getSelectedItemPosition()];
        Calendar start = Calendar.getInstance();
        // Moves today back to the period's first day. For the month, the 17th becomes the 1st of
        // the same month. For the year, DAY_OF_YEAR 1 is 1 January. For the week, it is the
        // locale's first weekday, Sunday in the US. The time of day stays, but the format drops
        // it.
        start.set(field, field == Calendar.DAY_OF_WEEK ? start.getFirstDayOfWeek() : 1);
        // Locale.US keeps the dates in ASCII digits whatever the device language.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SpotioEndpoint service = ServiceGenerator.createService(SpotioEndpoint.class, LocalUser.getInstance(getActivity()).getAuthToken());
        // The end is always today, so the range covers the part of the period passed so far. The
        // metric goes as its bare spinner position.
        service.userRanks(format.format(start.getTime()), format.format(Calendar.getInstance().getTime()),
                mMetricSpinner.getSelectedItemPosition()).enqueue(new Callback<List<Rank>>() {
            @Override
            public void onResponse(Call<List<Rank>> call, Response<List<Rank>> response) {
                // The reply can arrive after the fragment has left its activity, when getActivity,
                // which the adapter uses, would give null. A failed or empty-bodied reply leaves
                // the shown list as it was.
                if (isAdded() && response.isSuccessful() && response.body() != null) {
                    mRanksListView.setAdapter(new RanksAdapter(response.body()));
                }
            }

            @Override
            public void onFailure(Call<List<Rank>> call, Throwable t) {
            }
        });
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /** The leaderboard has no actions of its own; the map's are taken away. */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * One row a user: rank, name and units, with ▲ or ▼ when the rank moved.
     */
    private class RanksAdapter extends ArrayAdapter<Rank> {

        RanksAdapter(List<Rank> ranks) {
            // The name text view id lets ArrayAdapter inflate row_leaderboard and find a TextView
            // in it; getView then overwrites that view's text.
            super(getActivity(), R.layout.row_leaderboard, R.id.leaderboard_name_text_view, ranks);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The superclass reuses convertView, so every text view is set again on each call to
            // clear what a recycled row showed.
            View row = super.getView(position, convertView, parent);
            Rank rank = getItem(position);
            // previousRank 0 means there is no earlier rank, so no mark is shown. Otherwise a
            // smaller number is a better place: previous 5 and current 3 gives "3 ▲"; previous 2
            // and current 4 gives "4 ▼".
            String move = rank.previousRank == 0 || rank.previousRank == rank.curerrentRank ? ""
                    : rank.curerrentRank < rank.previousRank ? " ▲" : " ▼";
            ((TextView) row.findViewById(R.id.leaderboard_rank_text_view)).setText(rank.curerrentRank + move);
            ((TextView) row.findViewById(R.id.leaderboard_name_text_view)).setText(rank.firstName + " " + rank.lastName);
            ((TextView) row.findViewById(R.id.leaderboard_units_text_view)).setText(String.valueOf(rank.units));
            return row;
        }
    }
}
