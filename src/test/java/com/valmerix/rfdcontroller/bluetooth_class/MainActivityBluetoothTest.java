/*
 * Tests the launcher screen one job at a time. The adapter is bonded to two devices, "RD5-1" and a
 * "Headset", and only the RD5 one must be listed. Main-looper time is moved on with idleFor, so
 * the screen's state checks and countdown run in simulated seconds with no real waiting. A chosen
 * device reaches MainControlDeviceActivity through its static device field, which @After clears so
 * the next test starts without one.
 */
package com.valmerix.rfdcontroller.bluetooth_class;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.valmerix.rfdcontroller.MainControlDeviceActivity;
import com.valmerix.rfdcontroller.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

/** One test a job of the launcher screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityBluetoothTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private BluetoothAdapter adapter;
    private BluetoothDevice rd5;
    private MainActivityBluetooth activity;

    @Before
    public void pairDevices() {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        rd5 = device("RD5-1", "00:11:22:33:44:55");
        // The headset is there so the tests can check that only RD5 devices are listed.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(rd5, device("Headset", "00:11:22:33:44:66"))));
    }

    @After
    public void clearDevice() {
        MainControlDeviceActivity.device = null;
    }

    private static BluetoothDevice device(String name, String mac) {
        BluetoothDevice d = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(d).setName(name);
        return d;
    }

    private void start() {
        activity = Robolectric.buildActivity(MainActivityBluetooth.class).setup().get();
        // idleFor with zero runs only the tasks due now.
        idle(0);
    }

    private void startWithSavedDeviceUntilFirstPoll() {
        // The saved device is stored as "name,mac" in the same preferences file the control screen
        // uses.
        context.getSharedPreferences("preDefineNumbers", Context.MODE_PRIVATE).edit()
                .putString("last_connected_device", "RD5-1,00:11:22:33:44:55").commit();
        start();
        // After three simulated seconds the tests expect the auto-connect countdown to be showing.
        idle(3);
    }

    private void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.list);
    }

    private String row(int i) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out.
        View item = list().findViewHolderForAdapterPosition(i).itemView;
        return ((TextView) item.findViewById(R.id.textView_device_name)).getText() + " "
                + ((TextView) item.findViewById(R.id.textView_device_mac)).getText();
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.textView_bluetooth_status)).getText().toString();
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String dialogMessage() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private void press(int button) {
        dialog().getButton(button).performClick();
        idle(0);
    }

    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void withoutBluetoothFeatureTellsAndCloses() {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, false);
        start();
        assertEquals(context.getString(R.string.bluetooth_not_available_message), dialogMessage());
        // The neutral button closes the screen.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bluetoothOffAsksSystemAndClosesWhenRefused() {
        shadowOf(adapter).setEnabled(false);
        start();
        assertEquals("Please tun on your bluetooth.\nTap to Open for show device settings.", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // The enable request goes out for a result with request code 1111; refusing it must finish
        // the screen.
        assertEquals(1111, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bluetoothOffPromptCancelCloses() {
        shadowOf(adapter).setEnabled(false);
        start();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void listsPairedRd5DevicesAndFollowsBluetoothState() {
        start();
        assertEquals("On", status());
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("RD5-1 00:11:22:33:44:55", row(0));
        shadowOf(adapter).setEnabled(false);
        // Three seconds let the screen see the new adapter state: "Off" with an empty list, then
        // "On" with the RD5 row back.
        idle(3);
        assertEquals("Off", status());
        assertEquals(0, list().getAdapter().getItemCount());
        shadowOf(adapter).setEnabled(true);
        idle(3);
        assertEquals("On", status());
        assertEquals(1, list().getAdapter().getItemCount());
    }

    @Test
    public void showPairedDevicesRefillsList() {
        start();
        // A new bonded set is only listed after the button is pressed.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(rd5, device("RD5-2", "00:11:22:33:44:77"))));
        activity.findViewById(R.id.button_show_paired_device).performClick();
        idle(0);
        assertEquals(2, list().getAdapter().getItemCount());
    }

    @Test
    public void rowTapSavesDeviceAndOpensControlScreen() {
        start();
        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        // A row tap writes the same "name,mac" form that the auto-connect reads.
        assertEquals("RD5-1,00:11:22:33:44:55", context.getSharedPreferences("preDefineNumbers", Context.MODE_PRIVATE)
                .getString("last_connected_device", ""));
        assertEquals(MainControlDeviceActivity.class.getName(), started().getComponent().getClassName());
        assertSame(rd5, MainControlDeviceActivity.device);
    }

    @Test
    public void autoConnectsToSavedDeviceAfterCountdown() {
        startWithSavedDeviceUntilFirstPoll();
        // The progress bar shows on the saved device's row, and nothing starts until five more
        // seconds have passed.
        assertEquals(View.VISIBLE, list().findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.progressBar_auto_connect).getVisibility());
        assertEquals("Connecting to device RD5-1 after 5 second.", dialogMessage());
        assertNull(started());
        idle(5);
        assertEquals(MainControlDeviceActivity.class.getName(), started().getComponent().getClassName());
        assertSame(rd5, MainControlDeviceActivity.device);
        // Once the countdown ends, the control screen starts with the same BluetoothDevice object
        // and the dialog is dismissed.
        assertFalse(dialog().isShowing());
    }

    @Test
    public void autoConnectCancelStopsIt() {
        startWithSavedDeviceUntilFirstPoll();
        // The positive button cancels the countdown; afterwards the screen still follows the
        // adapter state.
        press(DialogInterface.BUTTON_POSITIVE);
        idle(5);
        assertNull(started());
        shadowOf(adapter).setEnabled(false);
        idle(3);
        assertEquals("Off", status());
    }

    @Test
    public void demoOpensControlScreenWithoutDevice() {
        start();
        activity.findViewById(R.id.button_demo_application).performClick();
        assertEquals(MainControlDeviceActivity.class.getName(), started().getComponent().getClassName());
        // Demo mode opens the control screen with no device, which withoutDeviceRunsInTestMode
        // shows as "Test-Mode".
        assertNull(MainControlDeviceActivity.device);
    }

    @Test
    public void logoTapTogglesRotation() {
        start();
        View logo = activity.findViewById(R.id.logo_image);
        logo.performClick();
        assertTrue(logo.getAnimation() != null);
        logo.performClick();
        assertNull(logo.getAnimation());
    }

    @Test
    public void addedDeviceResultIsToasted() {
        start();
        // The result is handed to onActivityResult directly, with request code 10001 and the name
        // in the "device" extra.
        activity.onActivityResult(10001, Activity.RESULT_OK, new Intent().putExtra("device", "RD5-9"));
        assertEquals("device RD5-9 added", ShadowToast.getTextOfLatestToast());
    }
}
