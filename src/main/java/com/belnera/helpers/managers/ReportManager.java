/*
 * Builds a CSV report of pins and saves it as a shareable file. `generatePinReport` asks
 * FieldHelper for the definition ids of the Name, Phone, Email and Notes fields and requests one
 * page of pins sized by `itemsToReport` with those ids. It then serialises the results to CSV,
 * writes them to a timestamped file on external storage and hands the callback a FileProvider Uri,
 * or null on any failure. `mDefinitionIds` is shared state: `generatePinReport` sets it and
 * `pinToCSV` reads it, so rows only get custom values after that call. Server timestamps are split
 * at "T" and the time is reformatted through the two date-format fields.
 */
package com.belnera.helpers.managers;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.belnera.helpers.misc.AsyncCallback;
import com.belnera.models.LocalUser;
import com.belnera.retrofit.PagedResult;
import com.belnera.retrofit.Pin;
import com.belnera.retrofit.ServiceGenerator;
import com.belnera.retrofit.SpotioEndpoint;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReportManager {
    private int mItemsToReport;
    private Context mContext;
    /**
     * `pinToCSV` puts the value whose id sits at position i into custom column i; only the first
     * four positions are used.
     */
    private List<String> mDefinitionIds = new ArrayList<>();
    /**
     * Single-letter day, hour, minute and second fields accept values with or without leading
     * zeros, such as "9:5:3". The constructor sets this to UTC, while `hourFormat` keeps the
     * device zone.
     */
    private SimpleDateFormat serverDateFormat = new SimpleDateFormat("yyyy-MM-d H:m:s");
    private SimpleDateFormat hourFormat = new SimpleDateFormat("h:mm a");

    public ReportManager(int itemsToReport, Context context) {
        mItemsToReport = itemsToReport;
        mContext = context;
        serverDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public void generatePinReport(final AsyncCallback<Uri> onPinsSavedCallback) {
        mDefinitionIds = FieldHelper.getInstance().idsByNames(Arrays.asList("Name", "Phone", "Email", "Notes"));
        // All ids travel as one query value joined by "|".
        String ids = StringUtils.join(mDefinitionIds, "|");

        SpotioEndpoint service = ServiceGenerator.createService(SpotioEndpoint.class, LocalUser.getInstance(mContext).getAuthToken());
        Map<String,Object> map = new HashMap<>();
        map.put("definitionIds", ids);
        // Only page 1 is requested, so a report holds at most `mItemsToReport` pins.
        map.put("pageNumber", 1);
        map.put("pageSize", mItemsToReport);
        Call<PagedResult> call = service.paged(map);
        call.enqueue(new Callback<PagedResult>() {
            @Override
            public void onResponse(Call<PagedResult> call, Response<PagedResult> response) {
                // An error status or a transport failure gives the callback null, as a failed
                // write does.
                if(response.code() < 400) {
                    String serializedPinContents = onPinsToReportReady(response.body().results);
                    Uri file = writeToSpreadsheet(serializedPinContents);
                    if(onPinsSavedCallback != null) {
                        onPinsSavedCallback.onOperationCompleted(file);
                    }
                } else if(onPinsSavedCallback != null) {
                    onPinsSavedCallback.onOperationCompleted(null);
                }
            }

            @Override
            public void onFailure(Call<PagedResult> call, Throwable t) {
                if(onPinsSavedCallback != null) {
                    onPinsSavedCallback.onOperationCompleted(null);
                }
            }
        });
    }

    protected String onPinsToReportReady(List<Pin> pins) {
        if(pins == null) return null;
        // Header of 14 quoted columns; each row from `pinToCSV` must keep the same order. A null
        // pin list returns null, which `writeToSpreadsheet` treats as nothing to write.
        StringBuilder combinedString = new StringBuilder("\"Status\",\"Address\",\"City\",\"State\",\"Zip\",\"Name\",\"Phone\",\"Email\",\"Notes\",\"Created Date\",\"Created Time\",\"Last Updated Date\",\"Last Updated Time\",\"User Name\"");
        for(Pin p : pins) {
            combinedString.append("\n").append(pinToCSV(p));
        }
        return combinedString.toString();
    }

    protected String pinToCSV(Pin pin) {
        // Four slots for the Name, Phone, Email and Notes columns; unmatched slots stay empty. Ids
        // are compared as strings. Example: with `mDefinitionIds` ["7","9"], a value whose
        // `definitionId` is 9 lands in `custom[1]`, the Phone column.
        String[] custom = {"","","",""};
        for(Pin.CustomValue cv : pin.customValues) {
            String id = "" + cv.definitionId;
            for(int i = 0; i < mDefinitionIds.size() && i < custom.length; i++) {
                if(id.equals(mDefinitionIds.get(i))) {
                    custom[i] = cv.stringValue;
                }
            }
        }

        String city = "";
        String state = "";
        String zip = "";

        Pin.Location pinLoc = pin.location;
        // House number and street are joined with a space for the Address column without the
        // "null" filtering applied below.
        String houseNumber = pinLoc.houseNumber;
        String street = pinLoc.street;

        // City, state and zip become empty when null or when they hold the text "null" in any
        // letter case.
        if(pinLoc.city != null && !pinLoc.city.equalsIgnoreCase("null")) {
            city = pinLoc.city;
        }

        if(pinLoc.state != null && !pinLoc.state.equalsIgnoreCase("null")) {
            state = pinLoc.state;
        }

        if(pinLoc.zip != null && !pinLoc.zip.equalsIgnoreCase("null")) {
            zip = pinLoc.zip;
        }

        String creationDate = "";
        String creationHour = "";
        // A missing or unsplittable date leaves both its date and time cells empty.
        DateHolder creationHolder = extractDate(pin.creationDate);
        if(creationHolder != null) {
            creationDate = creationHolder.date;
            creationHour = creationHolder.getFormattedHour();
        }

        String updatedDate = "";
        String updatedHour = "";
        DateHolder updatedHolder = extractDate(pin.updateDate);
        if(updatedHolder != null) {
            updatedDate = updatedHolder.date;
            updatedHour = updatedHolder.getFormattedHour();
        }

        // Free-text fields pass through `csv` so embedded quotes are doubled; the date and time
        // cells are inserted as produced.
        String dataString = "\"" + csv(pin.status) + "\",\"" + csv(houseNumber + " " + street) + "\",\"" + csv(city) + "\",\"" + csv(state) + "\",\"" + csv(zip);
        dataString += "\",\"" + csv(custom[0]) + "\",\"" + csv(custom[1]) + "\",\"" + csv(custom[2]) + "\",\"" + csv(custom[3]);
        dataString += "\",\"" + creationDate + "\",\"" + creationHour + "\",\"" + updatedDate + "\",\"" + updatedHour + "\",\"" + csv(pin.userName) + "\"";
        return dataString;
    }

    /**
     * The text of a quoted field, with each double quote doubled as RFC 4180 has it. Null gives
     * "null".
     */
    private static String csv(String value) {
        return String.valueOf(value).replace("\"", "\"\"");
    }

    /**
     * The text before the first "T" becomes the date and the text after it the hour; any later "T"
     * parts are dropped. Null, no "T", or an empty part on either side gives null.
     */
    protected DateHolder extractDate(String serverFormattedDate) {
        String date = "";
        String hour = "";
        if(serverFormattedDate != null) {
            String[] split = serverFormattedDate.split("T");
            if(split.length > 1) {
                date = split[0];
                hour = split[1];
            }
        }

        return !"".equals(date) && !"".equals(hour) ? new DateHolder(date, hour) : null;
    }

    /**
     * Non-static so `getFormattedHour` can use the outer class's two formats.
     */
    protected class DateHolder {
        String date;
        String hour;

        public DateHolder(String date, String hour) {
            this.date = date;
            this.hour = hour;
        }

        /**
         * Example: hour "14:07:09" on a device set to UTC gives "2:07 PM". Returns null if parsing
         * fails.
         */
        public String getFormattedHour() {
            String s = null;
            try {
                // Date and hour are rejoined with a space to match `serverDateFormat`'s pattern.
                Date parsedDate = serverDateFormat.parse(date + " " + hour);
                s = hourFormat.format(parsedDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return s;
        }
    }

    /**
     * Consumes CSV contents and writes to spreadsheet
     */
    protected Uri writeToSpreadsheet(String combinedString) {
        // Returns null when there are no contents, storage is not writable or the write fails.
        File file = null;
        File root = Environment.getExternalStorageDirectory();
        if (combinedString != null && root.canWrite()){
            // Writes into a "SpreadData" folder at the external storage root, created if absent.
            File dir = new File(root.getAbsolutePath() + "/SpreadData");
            dir.mkdirs();
            // The file name carries a device-time stamp to the second, so two reports in the same
            // second target the same file and the later write replaces the earlier one.
            file = new File(dir, "Spreadsheet " + new SimpleDateFormat("yyyy-MM-d, h:mm:s a").format(new Date()) + ".csv");
            BufferedWriter out = null;
            try {
                out = new BufferedWriter(new FileWriter(file));
                out.write(combinedString);
            } catch (IOException e) {
                e.printStackTrace();
                // The finally block still runs first and closes the writer if it was opened.
                return null;
            }finally {
                if(out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Nothing was written when there were no contents or external storage isn't writable
        return file != null ? FileProvider.getUriForFile(mContext, "com.belnera.file.provider", file) : null;
    }
}
