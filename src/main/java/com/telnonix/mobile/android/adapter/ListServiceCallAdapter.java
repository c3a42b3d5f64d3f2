/*
 * Shows service calls as rows with a call number title, the address id, the arrival date and an
 * open or closed status. The sub views are looked up once when a row is inflated and stored in a
 * holder kept in the row's tag, so recycled rows skip the lookups.
 */
package com.telnonix.mobile.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.ServiceCall;
import com.telnonix.mobile.android.util.LogUtils;

import java.text.SimpleDateFormat;
import java.util.List;

public class ListServiceCallAdapter extends ArrayAdapter<ServiceCall> {
    private static final String TAG = LogUtils.makeLogTag(ListServiceCallAdapter.class);
    List<ServiceCall> serviceCallList;


    public ListServiceCallAdapter(Context context, List<ServiceCall> objects) {
        // The layout id passed here is not used for rows, since getView inflates the same layout
        // itself.
        super(context, R.layout.list_item_service_calls, objects);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // check if it's recycled
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(this.getContext()).inflate(R.layout.list_item_service_calls, parent, false);

            // Find the sub views under the template
            viewHolder.title = (TextView) convertView.findViewById(R.id.title);
            viewHolder.titleLocation = (TextView) convertView.findViewById(R.id.description);
            viewHolder.dateText = (TextView) convertView.findViewById(R.id.date);
            viewHolder.status = (TextView) convertView.findViewById(R.id.status);


            // The holder stays attached to the row, and the else branch reads it back when the row
            // is recycled.
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final ServiceCall serviceCall = getItem(position);

        String textServiceCall = "Service Call ";
        // The label already ends in a space, so the output reads "Service
        // Call 12" with one space.
        viewHolder.title.setText(textServiceCall + serviceCall.getCallNumber());

        viewHolder.titleLocation.setText(serviceCall.getAddressId());
        String pattern = "dd/MM/yyyy";
        // Formats a two-digit day, a two-digit month and a four-digit year, separated by slashes;
        // a new formatter is built for every row.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        // An open call has no arrival date until the technician checks in.
        String formattedDate = serviceCall.getArrivedAt() == null ? "" : simpleDateFormat.format(serviceCall.getArrivedAt());
        viewHolder.dateText.setText(formattedDate);

        // A closed call gets the theme's primary color and an open one the progress-bar color, and
        // both set the color, so a recycled row never keeps the other state's color.
        if (serviceCall.getOpen() == false) {
            viewHolder.status.setText("Closed");
            viewHolder.status.setTextColor(getContext().getResources().getColor(R.color.theme_primary_color));
        } else {
            viewHolder.status.setText("OPEN");
            viewHolder.status.setTextColor(getContext().getResources().getColor(R.color.custom_progress_bar_color));
        }



        return convertView;
    }

    /**
     * Holds the four text views found at inflation, so getView can refill a recycled row without
     * searching it again.
     */
    private static class ViewHolder {
        TextView title;
        TextView titleLocation;
        TextView dateText;
        TextView status;
        public View mView;
    }


}
