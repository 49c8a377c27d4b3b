/*
 * Runs the app's launcher screen once on Robolectric and prints what it shows. main hands the
 * class to JUnitCore and turns the result into exit code 0 or 1. The test first turns on the
 * Bluetooth feature, enables the adapter and bonds one device named "RD5-100". Only then does it
 * build the activity named by the package's launch intent, so anything the screen reads while it
 * is created already sees that state. It drains the main looper, then prints the status text and
 * the name and MAC of each row on screen.
 */
package com.valmerix.rfdcontroller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Collections;

/**
 * The start: Robolectric is the phone. It pairs one stand-in "RD5-" device on an enabled adapter,
 * starts the app's launcher activity as the manifest names it, lets the first check run and prints
 * what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    public static void main(String[] args) {
        // JUnitCore reports failures instead of throwing them, so the exit code is the only sign
        // of success a script gets.
        System.exit(JUnitCore.runClasses(StartExample.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Without this flag the launcher screen shows its "not available" dialog and closes, as
        // MainActivityBluetoothTest checks.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("RD5-100");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the manifest, not from code, and asSubclass throws
        // ClassCastException if it is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // setup() only runs create, start and resume; work those steps posted to the main thread
        // runs here, before the views are read.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Bluetooth: " + ((TextView) activity.findViewById(R.id.textView_bluetooth_status)).getText());
        RecyclerView list = activity.findViewById(R.id.list);
        // getChildCount counts only rows the RecyclerView has laid out, not every item its adapter
        // holds.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Device: " + ((TextView) list.getChildAt(i).findViewById(R.id.textView_device_name)).getText()
                    + " " + ((TextView) list.getChildAt(i).findViewById(R.id.textView_device_mac)).getText());
        }
    }
}
