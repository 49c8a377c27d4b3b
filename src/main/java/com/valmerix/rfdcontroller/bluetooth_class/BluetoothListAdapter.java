package com.valmerix.rfdcontroller.bluetooth_class;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valmerix.rfdcontroller.R;

import java.util.List;

/**
 * Adapter for the device rows. It keeps the caller's list by reference, so whoever changes that
 * list must then call notifyDataSetChanged.
 */
public class BluetoothListAdapter extends RecyclerView.Adapter<BluetoothListAdapter.ViewHolder> {

    /**
     * This is the same list object as the activity's devices, so clearing it here also clears
     * the activity's list.
     */
    public List<MyBluetooth> devices;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;

    // data is passed into the constructor
    BluetoothListAdapter(Context context, List<MyBluetooth> data) {
        this.mInflater = LayoutInflater.from(context);
        this.devices = data;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.device_list_row_item, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the row views
    @Override
    public void onBindViewHolder(BluetoothListAdapter.ViewHolder holder, int position) {
        holder.device_name.setText(devices.get(position).device_name);
        holder.device_mac.setText(devices.get(position).device_mac);
        // Rows are only rebound after a notify call, so a change to visible_progress shows up only
        // after notifyDataSetChanged.
        holder.progressBar.setVisibility(devices.get(position).visible_progress ? View.VISIBLE : View.GONE);

    }

    // total number of rows
    @Override
    public int getItemCount() {
        return devices.size();
    }

    /**
     * There is no bounds check. An index outside the list throws IndexOutOfBoundsException.
     */
    MyBluetooth getItem(int id) {
        return devices.get(id);
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView device_name;
        TextView device_mac;
        ProgressBar progressBar;

        ViewHolder(View itemView) {
            super(itemView);
            device_name = itemView.findViewById(R.id.textView_device_name);
            device_mac = itemView.findViewById(R.id.textView_device_mac);
            progressBar = itemView.findViewById(R.id.progressBar_auto_connect);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition returns NO_POSITION (-1) while a row is being updated. That value
            // is passed on unchanged.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    // allows clicks events to be caught
    void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // parent activity will implement this method to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
