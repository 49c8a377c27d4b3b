package com.valmerix.rfdcontroller.bluetooth_class;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valmerix.rfdcontroller.MainControlDeviceActivity;
import com.valmerix.rfdcontroller.R;
import com.valmerix.rfdcontroller.reportLog.logWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Lists paired devices whose names start with "RD5-", checks Bluetooth every 3 s, and
 * auto-connects once to the last device the user picked.
 */
public class MainActivityBluetooth extends AppCompatActivity implements BluetoothListAdapter.ItemClickListener {

    private static final String TAG = "MainActivity";
    BluetoothListAdapter adapter;
    BluetoothAdapter bAdapter;
    AlertDialog alertDialog_turnBluetoothON;
    AlertDialog alertDialog_autoConnect;
    Button button_reload_paired_device;
    /**
     * When true, the polling loop stops after its current run. It is set whenever another screen
     * is launched or this one is closing.
     */
    boolean finished = false;
    TextView textView_bluetooth_status;
    final Handler handler = new Handler();
    final Handler handler_timer_autoConnect = new Handler();
    final int delay = 3000; //milliseconds
    String lastConnectedDevice = "";
    /**
     * One-shot flag. It is cleared on the first match, so later polls never start a second
     * countdown.
     */
    boolean auto_connect = true;
    /**
     * Read when the countdown expires, not when it starts. It is never reset to false here, so a
     * cancel lasts for the life of this activity.
     */
    boolean auto_connect_cancel = false;
    /**
     * Given in seconds and multiplied by 1000 for postDelayed, so 5 becomes 5000 ms.
     */
    private int _timer_autoConnect = 5; // timer of auto connect sec.

    List<MyBluetooth> devices;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Any setup exception is only logged, which can leave the screen partly initialised.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main_bluetooth);


            // if the device has no Bluetooth, tell the user and close this screen
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle(getString(R.string.bluetooth_not_available_title));
                alertDialog.setMessage(getString(R.string.bluetooth_not_available_message));
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                alertDialog.setCancelable(false);

                alertDialog.show();
            }

            // Initializes the default Bluetooth adapter.
            bAdapter = BluetoothAdapter.getDefaultAdapter();

            if (!bAdapter.isEnabled()) {
                requestTurnBluetoothON();
            }

            Button button_demo = findViewById(R.id.button_demo_application);

            button_demo.setOnClickListener(view -> {

                // Cancel a pending auto-connect so the countdown cannot open a second control
                // screen.
                auto_connect_cancel = true;
                startActivity(new Intent(MainActivityBluetooth.this, MainControlDeviceActivity.class));
                finished = true;

            });

            devices = new ArrayList<>();

            // set up the RecyclerView
            RecyclerView recyclerView = findViewById(R.id.list);
            LinearLayoutManager layoutManager = new LinearLayoutManager(MainActivityBluetooth.this);
            recyclerView.setLayoutManager(layoutManager);
            // The adapter gets this very list, so adapter.devices and devices are one list.
            adapter = new BluetoothListAdapter(this, devices);
            adapter.setClickListener(this);
            recyclerView.setAdapter(adapter);

            // button to fetch paired devices list
            button_reload_paired_device = findViewById(R.id.button_show_paired_device);
            button_reload_paired_device.setOnClickListener(v -> {
                try {
                    logWriter.writeLog("show paired devices!");
                    if (bAdapter == null) {
                        Toast.makeText(getApplicationContext(), "Bluetooth Not Supported", Toast.LENGTH_SHORT).show();
                    } else {
                        // clear adapter list to refill new list
                        adapter.devices.clear();

                        // fetch paired devices
                        Set<BluetoothDevice> pairedDevices = bAdapter.getBondedDevices();
                        if (pairedDevices.size() > 0) {
                            // if paired devices count greater than zero, store them to devices var
                            fill_bluetooth_paired_list(pairedDevices);

                            adapter.notifyDataSetChanged();
                        }
                    }
                } catch (Exception ex) {
                    logWriter.writeLog(Log.getStackTraceString(ex));
                }
            });

            // logo animation handler
            RotateAnimation r = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, .5f);

            ImageView logo_image = findViewById(R.id.logo_image);
            r.setDuration(4000);
            r.setRepeatCount(Animation.INFINITE);
            r.setRepeatMode(Animation.REVERSE);
            logo_image.setOnClickListener(v -> {
                if (logo_image.getAnimation() != null) {
                    logo_image.clearAnimation();
                } else {
                    logo_image.startAnimation(r);
                }
            });

            // text view for show bluetooth current state
            textView_bluetooth_status = findViewById(R.id.textView_bluetooth_status);

            // Run once right away so the list fills without waiting for the first 3 s poll.
            check_bluetooth_status();

            // start background process for checking bluetooth device ( on or off ) periodically
            runCheckBluetooth();

            // get last device name and mac address
            SharedPreferences pref = getSharedPreferences("preDefineNumbers", Context.MODE_PRIVATE);
            // Stored as "name,mac" by onItemClick, and an empty value turns auto-connect off. It
            // is read here, after polling is scheduled, which is still before the first poll runs
            // 3 s later.
            lastConnectedDevice = pref.getString("last_connected_device", "");

        } catch (Exception ex) {
            logWriter.writeLog(Log.getStackTraceString(ex));
        }
    }

    private void requestTurnBluetoothON() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivityBluetooth.this);
            builder.setMessage("Please tun on your bluetooth.\nTap to Open for show device settings.")
                    .setCancelable(false)
                    .setPositiveButton("Open", (dialog, id) -> {
                        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        // Request code 1111 is handled in onActivityResult. Any result other than
                        // RESULT_OK closes this screen.
                        startActivityForResult(intent, 1111);
                        dialog.cancel();
                    })
                    .setNegativeButton("Cancel", (dialog, id) -> {
                        dialog.cancel();
                        finish();
                    });
            alertDialog_turnBluetoothON = builder.create();
            alertDialog_turnBluetoothON.show();

        } catch (Exception ex) {
            logWriter.writeLog(ex.getMessage());
        }
    }

    /**
     * Runs on every poll. A saved device only matches if it is still paired, still named "RD5-…",
     * and has the same name and MAC.
     */
    private void check_connected_devices() {
        try {
            // check if last connect device isn't empty and auto connect is enable then do auto connect
            if (lastConnectedDevice.equals("") || auto_connect == false)
                return;

            // extract name and mac from last_connected device split with , ( comma )
            String name = lastConnectedDevice.split(",")[0];
            // Index 0 is the name and index 1 is the MAC, in the order onItemClick wrote them.
            String mac = lastConnectedDevice.split(",")[1];
            // loop throw paired device list
            for (MyBluetooth dev : adapter.devices) {
                // if paired device name and mac are equal to last_connected name and mac then connect to device
                if (dev.device_name.equals(name) && dev.device_mac.equals(mac)) {

                    // auto connect have one time to run so i set it to false
                    auto_connect = false;

                    // show progress bar
                    dev.visible_progress = true;
                    // Stop polling while the countdown runs.
                    finished = true;
                    adapter.notifyDataSetChanged();

                    showDialog_autoConnect(dev);

                    // The delayed task checks auto_connect_cancel when it fires, so cancelling at
                    // any point inside the countdown stops the launch.
                    handler_timer_autoConnect.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (auto_connect_cancel == false) {
                                // if dialog isn't null and it is still showing then close it
                                if (alertDialog_autoConnect != null && alertDialog_autoConnect.isShowing()) {
                                    alertDialog_autoConnect.cancel();
                                }
                                // hide progress bar
                                dev.visible_progress = false;
                                adapter.notifyDataSetChanged();

                                // The control screen reads the device from this static field, so
                                // it has to be set before startActivity.
                                MainControlDeviceActivity.device = dev.bluetooth_device;
                                startActivity(new Intent(MainActivityBluetooth.this, MainControlDeviceActivity.class));
                            } else {
                                // hide progress bar
                                dev.visible_progress = false;
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }, _timer_autoConnect * 1000);
                }
            }
        } catch (Exception ex) {
            logWriter.writeLog(Log.getStackTraceString(ex));
        }
    }

    private void showDialog_autoConnect(MyBluetooth device) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivityBluetooth.this);
            // This text is fixed and does not follow _timer_autoConnect, so change both together.
            builder.setMessage("Connecting to device " + device.device_name + " after 5 second.")
                    .setCancelable(false)
                    .setPositiveButton("Cancel", (dialog, id) -> {
                        auto_connect_cancel = true;
                        // hide progress bar
                        device.visible_progress = false;
                        adapter.notifyDataSetChanged();
                        dialog.cancel();
                        // Polling stopped for the countdown, so it starts again here.
                        runCheckBluetooth();
                    });
            alertDialog_autoConnect = builder.create();
            alertDialog_autoConnect.show();
        } catch (Exception ex) {
            logWriter.writeLog(ex.getMessage());
        }
    }

    private void set_connected_devices() {
        try {

            // save last_connected_device name , mac to shared preference for connect automatically at next connect
            SharedPreferences pref = getSharedPreferences("preDefineNumbers", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("last_connected_device", lastConnectedDevice);
            // commit writes synchronously, so the saved value is stored before the control screen
            // starts.
            editor.commit();

        } catch (Exception ex) {
            logWriter.writeLog(Log.getStackTraceString(ex));
        }
    }

    /**
     * Runs from onCreate and on every poll. The status text doubles as state: the list is rebuilt
     * only when Bluetooth goes from off to on, or when it is on but the list is empty. Otherwise
     * every 3 s tick would rebuild it.
     */
    private void check_bluetooth_status() {
        if (bAdapter != null && bAdapter.isEnabled()) {

            if (textView_bluetooth_status.getText().toString().equals("Off") || (textView_bluetooth_status.getText().toString().equals("On") && adapter.devices.size() == 0)) {
                textView_bluetooth_status.setText("On");
                // clear adapter list to refill new list
                adapter.devices.clear();

                if (bAdapter == null) {
                    Toast.makeText(getApplicationContext(), "Bluetooth Not Supported", Toast.LENGTH_SHORT).show();
                } else {
                    // fetch paired devices
                    Set<BluetoothDevice> pairedDevices = bAdapter.getBondedDevices();
                    if (pairedDevices.size() > 0) {
                        // if paired devices count greater than zero, store them to devices var
                        fill_bluetooth_paired_list(pairedDevices);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        } else {
            // Clearing the list on switch-off stops auto-connect from matching devices that are no
            // longer current.
            if (textView_bluetooth_status.getText().toString().equals("On")) {
                textView_bluetooth_status.setText("Off");
                // Removes all data from devices list
                adapter.devices.clear();
                adapter.notifyDataSetChanged();
            }

        }

    }

    /**
     * Appends without clearing, so callers clear first. getName can return null, and only names
     * starting with "RD5-" are kept.
     */
    private void fill_bluetooth_paired_list(Set<BluetoothDevice> pairedDevices) {
        try {
            // Loop through paired devices
            for (BluetoothDevice device : pairedDevices) {
                // Add the name and address to an array var
                String deviceName = device.getName();
                String deviceMac = device.getAddress();
                // write devices with name and start with RD5- to list
                if (deviceName != null && deviceName.startsWith("RD5-")) {
                    devices.add(new MyBluetooth(device, deviceName, deviceMac));
                }
            }
        } catch (Exception ex) {
            logWriter.writeLog(ex.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        // Stops polling and blocks a countdown launch once the screen is going away.
        finished = true;
        auto_connect_cancel = true;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finished = true;
        auto_connect_cancel = true;
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        try {
            // if dialog is showing and user tap on application tray for return to this app so it must cancel dialog
            if (alertDialog_autoConnect != null && alertDialog_autoConnect.isShowing()) {
                alertDialog_autoConnect.cancel();
            }
            // Polling was stopped when another screen opened. runCheckBluetooth resets finished
            // and starts a new loop.
            runCheckBluetooth();
        } catch (Exception ex) {
            logWriter.writeLog(ex.getMessage());
        }

    }

    private void runCheckBluetooth() {
        // Reset before posting. Otherwise a flag set by an earlier launch would end the new loop
        // after its first run. A run still pending from an earlier loop is dropped, so only one
        // loop runs.
        finished = false;
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                check_bluetooth_status();
                check_connected_devices();
                // The task reschedules itself. Setting finished ends the loop after the run
                // already pending.
                if (!finished)
                    handler.postDelayed(this, delay);
            }
        }, delay);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    // handles item click events
    @Override
    public void onItemClick(View view, int position) {
        try {
            // A NO_POSITION click makes getItem throw. The outer catch only logs it.
            MyBluetooth item = adapter.getItem(position);
            Log.d(TAG, "Item clicked : " + item.device_name);
            try {
                // Cancel the countdown so the pending auto-connect does not open a second control
                // screen.
                auto_connect_cancel = true;
                MainControlDeviceActivity.device = item.bluetooth_device;

                // Saved as "name,mac", which check_connected_devices splits on the next launch.
                lastConnectedDevice = item.device_name + "," + item.device_mac;
                set_connected_devices();

                startActivity(new Intent(MainActivityBluetooth.this, MainControlDeviceActivity.class));

                finished = true;
            } catch (Exception ex) {
                Log.e("error", ex.getLocalizedMessage());
            }

        } catch (Exception ex) {
            logWriter.writeLog(Log.getStackTraceString(ex));
        }


    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            switch (requestCode) {
                case 1111:
                    switch (resultCode) {
                        case RESULT_OK: {
                            break;
                        }
                        default: {
                            // Bluetooth was not turned on
                            finish();
                            break;
                        }
                    }
                    break;
                case 10001:
                    // Make sure the request was successful
                    if (resultCode == RESULT_OK) {
                        // With no data there is no toast and nothing else happens.
                        if (data == null) {
                            return;
                        }
                        String scanContent = data.getStringExtra("device");
                        Toast.makeText(this, "device " + scanContent + " added", Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    return;
            }
        } catch (Exception ex) {
            logWriter.writeLog(ex.getMessage());
        }
    }

}
