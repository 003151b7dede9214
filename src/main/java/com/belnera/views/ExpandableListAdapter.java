/*
 * Feeds an expandable list where each header string, in list order, is a group and the records
 * mapped under that same string are its children. Group and child rows are inflated only when no
 * recycled view is passed in, then refilled from the header text or the record's fields.
 */
package com.belnera.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnera.R;
import com.belnera.models.HistoryRecord;

import java.util.HashMap;
import java.util.List;

/**
 * Shows history records under their group headers: a header row per title, then one row per
 * record with its status icon, status, author, date and whether the location was verified.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {

    private final Context context;
    private final List<String> headers;
    /**
     * Keyed by header text; a header with no entry in the map is shown as a group with zero
     * children.
     */
    private final HashMap<String, List<HistoryRecord>> children;

    public ExpandableListAdapter(Context context, List<String> headers, HashMap<String, List<HistoryRecord>> children) {
        this.context = context;
        this.headers = headers;
        this.children = children;
    }

    @Override
    public int getGroupCount() {
        return headers.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Goes through the header string, so two equal headers would share one record list.
        List<HistoryRecord> records = children.get(headers.get(groupPosition));
        return records == null ? 0 : records.size();
    }

    @Override
    public String getGroup(int groupPosition) {
        return headers.get(groupPosition);
    }

    @Override
    public HistoryRecord getChild(int groupPosition, int childPosition) {
        return children.get(headers.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, so a child id repeats across groups.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // False because position-based ids change whenever headers or records are reordered.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A recycled row keeps its previous content until every field below is set again.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.pin_history_group, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.pin_history_group_title)).setText(getGroup(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.pin_history_row, parent, false);
        }
        HistoryRecord record = getChild(groupPosition, childPosition);
        ((ImageView) convertView.findViewById(R.id.pin_history_status_image)).setImageBitmap(record.getNewStatusBitmap());
        ((TextView) convertView.findViewById(R.id.pin_history_status_name)).setText(record.getStatusName());
        ((TextView) convertView.findViewById(R.id.pin_history_updated_by)).setText(record.getUpdatedBy());
        ((TextView) convertView.findViewById(R.id.pin_history_date)).setText(record.getLastUpdated());
        // Set in both branches because a recycled row may still carry the last record's
        // visibility; GONE lets unverified rows take no space.
        convertView.findViewById(R.id.pin_history_verified).setVisibility(record.isVerified() ? View.VISIBLE : View.GONE);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every record row accepts selection.
        return true;
    }
}
