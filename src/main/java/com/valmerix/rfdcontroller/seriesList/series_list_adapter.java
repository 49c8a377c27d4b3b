package com.valmerix.rfdcontroller.seriesList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.valmerix.rfdcontroller.R;

import java.util.List;

/**
 * Rows of the series list dialog: each shows a series' name and its times.
 */
public class series_list_adapter extends ArrayAdapter<list_series_item> {

    /**
     * The very list passed in, so the activity's series_List and this field are one list.
     */
    public List<list_series_item> seriesList;
    private final int layout;

    public series_list_adapter(Context context, int layout, List<list_series_item> seriesList, AlertDialog dialog) {
        super(context, layout, seriesList);
        this.layout = layout;
        this.seriesList = seriesList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layout, parent, false);
        list_series_item item = seriesList.get(position);
        ((TextView) row.findViewById(R.id.textView_series_name)).setText(item.getSeriesName());
        ((TextView) row.findViewById(R.id.textView_series_times)).setText(item.getSeriesNumber());
        return row;
    }
}
