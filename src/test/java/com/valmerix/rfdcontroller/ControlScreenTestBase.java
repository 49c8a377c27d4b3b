package com.valmerix.rfdcontroller;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.ParcelUuid;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** Opens the control screen on a stand-in "RD5-" device and plays the device's side of the link. */
@RunWith(RobolectricTestRunner.class)
public abstract class ControlScreenTestBase {

    protected Context context;
    protected ActivityController<MainControlDeviceActivity> controller;
    protected MainControlDeviceActivity activity;

    @Before
    public void setUpDevice() {
        context = RuntimeEnvironment.getApplication();
        for (int raw : new int[]{R.raw.sound_attention, R.raw.sound_unload}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + raw),
                    new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("RD5-100");
        shadowOf(device).setUuids(new ParcelUuid[]{ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB")});
        MainControlDeviceActivity.device = device;
    }

    @After
    public void closeLink() throws Exception {
        BluetoothSocket link = MainControlDeviceActivity.socket;
        if (link != null) {
            // the read loop ends, closes the socket and its screen shows the end within this test
            shadowOf(link).getInputStreamFeeder().close();
            for (int i = 0; i < 100 && link.isConnected(); i++) {
                Thread.sleep(20);
            }
            settle(100);
        }
        MainControlDeviceActivity.socket = null;
        MainControlDeviceActivity.device = null;
    }

    /** Creates the screen, waits for the link and returns the state queries it sends. */
    protected String openConnected() throws Exception {
        open();
        return awaitLink(null);
    }

    /** Waits for a connected socket other than previous and returns the seven state queries sent on it. */
    protected String awaitLink(BluetoothSocket previous) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (MainControlDeviceActivity.socket == null || MainControlDeviceActivity.socket == previous
                || !MainControlDeviceActivity.socket.isConnected()) {
            assertTrue("no connection", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        String queries = sent(7);
        settle(200);
        return queries;
    }

    protected void open() {
        controller = Robolectric.buildActivity(MainControlDeviceActivity.class).setup();
        activity = controller.get();
    }

    /** Ends the link, closes the screen and opens a new one (in test mode, as the old one cleared the device). */
    protected void reopen() throws Exception {
        shadowOf(MainControlDeviceActivity.socket).getInputStreamFeeder().close();
        settle(300);
        controller.pause().stop().destroy();
        open();
        settle(1200);
    }

    /** Waits for the app's work on real threads, then runs what it posted to the main thread. */
    protected void settle(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Reads the next n commands that the app wrote to the socket, joined by spaces. */
    protected String sent(int n) throws Exception {
        InputStream sink = shadowOf(MainControlDeviceActivity.socket).getOutputStreamSink();
        StringBuilder out = new StringBuilder();
        long end = System.currentTimeMillis() + 5000;
        while (n > 0) {
            assertTrue("only sent: " + out, System.currentTimeMillis() < end);
            if (sink.available() == 0) {
                Thread.sleep(5);
                continue;
            }
            char c = (char) sink.read();
            if (c == '\n') {
                n--;
                if (n > 0) out.append(' ');
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** Writes the device's reply lines, waits for the read loop and runs the screen's update. */
    protected void reply(String text) throws Exception {
        ShadowBluetoothSocket link = shadowOf(MainControlDeviceActivity.socket);
        link.getInputStreamFeeder().write(text.getBytes(StandardCharsets.US_ASCII));
        link.getInputStreamFeeder().flush();
        settle(300);
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    protected void pickers(int real, int point) {
        ((NumberPicker) view(R.id.number_picker_real)).setValue(real);
        ((NumberPicker) view(R.id.number_picker_point)).setValue(point);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected SharedPreferences prefs() {
        return context.getSharedPreferences("preDefineNumbers", Context.MODE_PRIVATE);
    }

    /** The dialog shown last, and the text of its title or message. */
    protected AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected String dialogText() {
        AlertDialog d = dialog();
        TextView title = d.findViewById(androidx.appcompat.R.id.alertTitle);
        TextView message = d.findViewById(android.R.id.message);
        return (title == null ? "" : title.getText()) + "|" + (message == null ? "" : message.getText());
    }

    /** The name field of the save-series dialog. */
    protected EditText nameInput() {
        return (EditText) ((ViewGroup) dialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
    }

    protected void press(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
