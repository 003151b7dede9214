/*
 * Shows a popup summary of one pin status change, using the extra keys defined in
 * PinStatusHistoryLocationActivity. It fills in the status image, who made the change, the
 * distance, the verified state, the status name and the date. Cancel closes it with
 * RESULT_CANCELED. Show on map closes it with RESULT_OK and hands the caller the intent that
 * started this activity.
 */
package com.belnera.activities;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnera.R;
import com.belnera.SPActivity;

public class PinStatusLocationVerificationPopupActivity extends SPActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_verification);

        Bundle extras = getIntent().getExtras();
        Bitmap newStatusBitmap = extras.getParcelable(PinStatusHistoryLocationActivity.STATUS_BITMAP);

        ImageView iv = findViewById(R.id.location_verification_status_image_view);
        iv.setImageBitmap(newStatusBitmap);

        TextView updatedBy = findViewById(R.id.location_verification_status_by);
        // The "by " prefix is fixed English text placed before the UPDATED_BY value.
        updatedBy.setText("by " + extras.getString(PinStatusHistoryLocationActivity.UPDATED_BY));

        TextView distance = findViewById(R.id.location_verification_status_distance);

        // Distances below 2E06 print with two decimals and " ft"; for example, 12.3 prints as
        // "12.30 ft". Larger values print "N/A", and a missing DISTANCE extra reads as 0.0.
        if (extras.getDouble(PinStatusHistoryLocationActivity.DISTANCE) < 2E06)
            distance.setText(String.format("%.2f",extras.getDouble(PinStatusHistoryLocationActivity.DISTANCE)) + " ft");
        else
            distance.setText("N/A");

        boolean verified = extras.getBoolean(PinStatusHistoryLocationActivity.VERIFIED);

        // The distance and the verification label share one colour: green when verified, red
        // otherwise.
        distance.setTextColor(verified ? Color.GREEN : Color.RED);

        TextView verifiedTv = findViewById(R.id.location_verification_status_verified);
        verifiedTv.setTextColor(verified ? Color.GREEN : Color.RED);
        verifiedTv.setText(getString(verified ?
                R.string.title_activity_pin_status_history_location_verified :
                R.string.title_activity_pin_status_history_location_not_verified));

        TextView status = findViewById(R.id.location_verification_status_text);
        status.setText(extras.getString(PinStatusHistoryLocationActivity.STATUS_NAME));

        TextView lastUpdated = findViewById(R.id.location_verification_status_date);
        // Newlines in the date text are replaced with spaces, so it reads as a single line.
        lastUpdated.setText(extras.getString(PinStatusHistoryLocationActivity.LAST_UPDATED).replace("\n", " "));

        Button cancel = findViewById(R.id.location_verification_satus_cancel_button);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        Button showOnMap = findViewById(R.id.location_verification_satus_show_button);
        showOnMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returning the starting intent gives the caller the same extras back, such as the
                // pin id and coordinates.
                setResult(RESULT_OK, getIntent());
                finish();
            }
        });
    }
}
