/*
 * Tests the control screen one job at a time on top of ControlScreenTestBase. Most tests call
 * openConnected, which waits for the socket and takes the seven state queries. Each then clicks a
 * widget or feeds device lines through reply, and checks what was written to the socket, the
 * views, toasts, dialogs and the "preDefineNumbers" preferences. sent(n) reads the next n
 * newline-ended commands in the order they were written, so an exact match also shows that nothing
 * else came in between. reopen drops the link and builds a new screen, which shows what was kept
 * in preferences. The socket and device are static fields that the base's @After clears after each
 * test.
 */
package com.valmerix.rfdcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.SeekBar;

import org.junit.Test;
import org.lucasr.twowayview.TwoWayView;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** One test a job of the control screen. */
public class MainControlDeviceActivityTest extends ControlScreenTestBase {

    @Test
    public void connectSendsStateQueriesThenReadsReplies() throws Exception {
        // Seven slash commands, asked once on connect and always in this order.
        assertEquals("/LFR /LR /TgR /TR /DSR /CHGR /LGR", openConnected());
        assertEquals("Successfully connected", toast());
        assertEquals("RD5-100", text(R.id.textView_device_name));
    }

    @Test
    public void withoutDeviceRunsInTestMode() throws Exception {
        // The base's @Before always sets a device, so it is cleared here to open the screen
        // without one.
        MainControlDeviceActivity.device = null;
        open();
        assertEquals("Test-Mode", text(R.id.textView_device_name));
        // After the waiting time, whichever dialog was shown last must have been dismissed.
        settle(1200);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void repliesUpdateTheScreen() throws Exception {
        openConnected();
        // One write holds eight lines. "/TPlay=08.5" shows as "8.5" without its leading zero, and
        // "/CHG= 87" shows as "87" without its space. "/Stop" swaps the stop button for the
        // restart button.
        reply("/LFO\n/TPlay=08.5\n/g=3\n/L=5\n/LG:ON\n/D_on\n/CHG= 87\n/Stop\n");
        assertTrue(((RadioButton) view(R.id.radio_old)).isChecked());
        assertEquals("8.5", text(R.id.textView_current_time));
        assertEquals(3, ((SeekBar) view(R.id.seekBar_gap_level_value)).getProgress());
        assertEquals(5, ((SeekBar) view(R.id.seekBar_led_level_value)).getProgress());
        assertTrue(((CheckBox) view(R.id.checkbox_gap_light_control)).isChecked());
        assertTrue(((CheckBox) view(R.id.checkbox_display_control)).isChecked());
        assertEquals("87", text(R.id.textView_battery_percent));
        assertEquals(View.GONE, view(R.id.button_stop_running).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.button_restart_running).getVisibility());
        // the device's own reports are shown, and only LFO is answered by the radio listener
        assertEquals("/LFO /LGon /D_on", sent(3));
    }

    @Test
    public void lostLinkOffersReconnect() throws Exception {
        openConnected();
        BluetoothSocket first = MainControlDeviceActivity.socket;
        // Closing the feeder ends the socket's input as if the device had dropped, and the screen
        // then asks whether to reconnect.
        shadowOf(first).getInputStreamFeeder().close();
        settle(300);
        assertEquals("Device disconnected!|Do you want to reconnect?", dialogText());
        press(DialogInterface.BUTTON_POSITIVE);
        // Passing the dropped socket makes awaitLink wait for a new one, and the new link must
        // send the same seven queries again.
        assertEquals("/LFR /LR /TgR /TR /DSR /CHGR /LGR", awaitLink(first));
        shadowOf(MainControlDeviceActivity.socket).getInputStreamFeeder().close();
        settle(300);
        // After a second drop, "No" to the reconnect question must finish the screen.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tabsSwitchPanels() throws Exception {
        openConnected();
        click(R.id.toggle_one);
        // The wait leaves time for any animated panel change before visibility is read.
        settle(500);
        assertEquals(View.VISIBLE, view(R.id.layout_one).getVisibility());
        assertEquals(View.GONE, view(R.id.layout_series).getVisibility());
        assertEquals(View.GONE, view(R.id.layout_config).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.button_playTime).getVisibility());
        // In run mode the single-time panel stays, the series panel opens, and the add-to-series
        // button takes the play button's place.
        click(R.id.toggle_run);
        settle(500);
        assertEquals(View.VISIBLE, view(R.id.layout_one).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.layout_series).getVisibility());
        assertEquals(View.GONE, view(R.id.button_playTime).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.button_addToSeries).getVisibility());
        click(R.id.toggle_config_monitor);
        settle(500);
        assertEquals(View.GONE, view(R.id.layout_one).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.layout_config).getVisibility());
    }

    @Test
    public void lightTypeSwapsImageAndSends() throws Exception {
        openConnected();
        ((RadioButton) view(R.id.radio_old)).setChecked(true);
        // Checking the radio sends the light type at once; the image is only checked after a
        // longer wait.
        assertEquals("/LFO", sent(1));
        settle(1000);
        ImageView type = view(R.id.imageView_type);
        // getCreatedFromResId gives the resource id the drawable was loaded from, so the check
        // names the exact image.
        assertEquals(R.drawable.old_c, shadowOf(type.getDrawable()).getCreatedFromResId());
        ((RadioButton) view(R.id.radio_new)).setChecked(true);
        assertEquals("/LFN", sent(1));
    }

    @Test
    public void savedTimesAreAddedUsedRemovedAndKept() throws Exception {
        openConnected();
        TwoWayView times = view(R.id.lvItems_definedTime);
        int before = times.getCount();
        // 12 and 3 on the pickers make the time "12.3", which goes at the end of the saved list,
        // at index before.
        pickers(12, 3);
        click(R.id.button_addToDefaultsTime);
        assertEquals("12.3", times.getItemAtPosition(before));
        click(R.id.button_addToDefaultsTime);
        assertEquals("Selected number was exist in list", toast());
        pickers(0, 0);
        click(R.id.button_addToDefaultsTime);
        assertEquals("You can't select 0.0 for time", toast());
        // The pickers are moved away first, so the values read back can only come from the item
        // click.
        pickers(1, 0);
        times.performItemClick(null, before, 0);
        assertEquals(12, ((NumberPicker) view(R.id.number_picker_real)).getValue());
        assertEquals(3, ((NumberPicker) view(R.id.number_picker_point)).getValue());
        // A long click on position 0 removes the first saved time, "10" (compare the first-run
        // list in loadDefaultsSilentFirstThenConfirmed), and the stored string keeps "12.3" at its
        // end.
        times.getOnItemLongClickListener().onItemLongClick(times, null, 0, 0);
        assertEquals("8,6,4,3,2.5,2.2,2,1.7,1.5,12.3", prefs().getString("definedNumbers", ""));
        reopen();
        // One time added and one removed, so the count after reopening equals the count from
        // before.
        assertEquals(before, ((TwoWayView) view(R.id.lvItems_definedTime)).getCount());
    }

    @Test
    public void loadDefaultsSilentFirstThenConfirmed() throws Exception {
        openConnected();
        // On first run the screen stores the default times and nine series, "def-1" to "def-9".
        // The series are joined by "!@" and each name is split from its times by ":".
        assertEquals("10,8,6,4,3,2.5,2.2,2,1.7,1.5", prefs().getString("definedNumbers", ""));
        assertTrue(prefs().getString("definedSeries", "").startsWith("def-1:8,8,6,6,8,8,6,6!@def-2:"));
        assertTrue(prefs().getString("definedSeries", "").endsWith("!@def-9:1.7,1.7,1.7,4,4,1.7,1.7,1.7,4,4"));
        // The first-run load shows no AlertDialog; only the button's load confirms, and its text
        // sits in the title with an empty message.
        assertFalse(ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        click(R.id.button_load_defaults);
        assertEquals("Load defaults successfully completed.|", dialogText());
    }

    @Test
    public void currentSeriesAddRemoveClear() throws Exception {
        openConnected();
        TwoWayView series = view(R.id.lvItems_current_series);
        pickers(2, 5);
        click(R.id.button_addToSeries);
        pickers(8, 0);
        click(R.id.button_addToSeries);
        // 8 with a point of 0 is listed as "8", not "8.0".
        assertEquals("2.5", series.getItemAtPosition(0));
        assertEquals("8", series.getItemAtPosition(1));
        // A long click on position 0 removes "2.5" and leaves one time, and the clear button then
        // empties the list.
        series.getOnItemLongClickListener().onItemLongClick(series, null, 0, 0);
        assertEquals(1, series.getCount());
        click(R.id.imageButton_clear_current_play);
        assertEquals(0, series.getCount());
    }

    @Test
    public void saveSeriesUnderName() throws Exception {
        openConnected();
        pickers(3, 0);
        click(R.id.button_addToSeries);
        pickers(2, 5);
        click(R.id.button_addToSeries);
        click(R.id.button_save_to_series);
        // nameInput is the first child of the dialog's custom view; saving adds "mine:3,2.5" after
        // a "!@" separator.
        nameInput().setText("mine");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Series mine was saved successfully", toast());
        assertTrue(prefs().getString("definedSeries", "").endsWith("!@mine:3,2.5"));
    }

    @Test
    public void seriesListPlaysTappedSeries() throws Exception {
        openConnected();
        click(R.id.buttonOpenSeriesList);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listView_series);
        // Position 1 is def-2, the second stored series, so the list keeps the stored order.
        list.performItemClick(null, 1, 0);
        assertEquals("item def-2 loaded successfully", toast());
        // Nine commands: /TMS opens the series, /N= gives its name, six /T= lines give def-2's
        // times, and /TME closes it.
        assertEquals("/TMS /N=def-2 /T=8 /T=6 /T=8 /T=6 /T=8 /T=6 /TME", sent(9));
    }

    @Test
    public void emptySeriesListSaysSo() throws Exception {
        // With isFirst already false, no defaults are stored at first open, so no series exist.
        prefs().edit().putBoolean("isFirst", false).commit();
        openConnected();
        click(R.id.buttonOpenSeriesList);
        assertEquals("There is no item in series list.|", dialogText());
    }

    @Test
    public void playOneTime() throws Exception {
        openConnected();
        pickers(2, 5);
        click(R.id.button_playTime);
        // A single time is sent as /TSS followed by one /T= line.
        assertEquals("/TSS /T=2.5", sent(2));
        pickers(0, 0);
        click(R.id.button_playTime);
        assertEquals("You can't select 0.0 for time", toast());
    }

    @Test
    public void playSeries() throws Exception {
        openConnected();
        click(R.id.button_playTime_series);
        assertEquals("There is no time in current play", toast());
        // The pickers are still at their starting values, which give 8.
        click(R.id.button_addToSeries);
        click(R.id.button_playTime_series);
        // With one time in the series, the single-time form /TSS is sent.
        assertEquals("/TSS /T=8", sent(2));
        pickers(2, 5);
        click(R.id.button_addToSeries);
        click(R.id.button_playTime_series);
        // With two times, the series form is sent under the name "Series".
        assertEquals("/TMS /N=Series /T=8 /T=2.5 /TME", sent(5));
    }

    @Test
    public void barReleasesSendLevels() throws Exception {
        openConnected();
        SeekBar led = view(R.id.seekBar_led_level_value);
        // setProgress alone does not fire onStopTrackingTouch, so the release is called directly.
        // LED progress 0 is sent as /L=1, one above the bar.
        led.setProgress(0);
        shadowOf(led).getOnSeekBarChangeListener().onStopTrackingTouch(led);
        assertEquals("/L=1", sent(1));
        SeekBar gap = view(R.id.seekBar_gap_level_value);
        gap.setProgress(4);
        shadowOf(gap).getOnSeekBarChangeListener().onStopTrackingTouch(gap);
        // Gap progress 4 is sent unchanged, as /Tg4.
        assertEquals("/Tg4", sent(1));
    }

    @Test
    public void batteryTapAsksCharge() throws Exception {
        openConnected();
        click(R.id.imageView_battery);
        assertEquals("/CHGR", sent(1));
    }

    @Test
    public void stopAndRestartButtons() throws Exception {
        openConnected();
        click(R.id.button_stop_running);
        assertEquals("/Stop", sent(1));
        click(R.id.button_restart_running);
        assertEquals("/Start", sent(1));
    }

    @Test
    public void gapLightAndDisplayCheckboxes() throws Exception {
        openConnected();
        // Each box is clicked twice, on then off; the four commands come in click order.
        click(R.id.checkbox_gap_light_control);
        click(R.id.checkbox_gap_light_control);
        click(R.id.checkbox_display_control);
        click(R.id.checkbox_display_control);
        assertEquals("/LGon /LGoff /D_on /D_off", sent(4));
    }

    @Test
    public void feedbackSettingsAppliedAndKept() throws Exception {
        openConnected();
        // The screen keeps the display on from the start; unchecking the box must clear the window
        // flag.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        click(R.id.checkbox_keep_screen_on);
        click(R.id.checkbox_sound_feedback);
        click(R.id.checkbox_vibrate_feedback);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        reply("/ST\n");
        // With sound feedback off, "/ST" plays no attention sound (compare
        // soundCuesPlayWhenFeedbackIsOn).
        assertFalse(activity.sound_attention.isPlaying());
        reopen();
        // All three boxes come back unchecked after reopening, so their states are stored.
        assertFalse(((CheckBox) view(R.id.checkbox_keep_screen_on)).isChecked());
        assertFalse(((CheckBox) view(R.id.checkbox_sound_feedback)).isChecked());
        assertFalse(((CheckBox) view(R.id.checkbox_vibrate_feedback)).isChecked());
    }

    @Test
    public void resetToFactoryAfterConfirm() throws Exception {
        openConnected();
        click(R.id.button_reset_to_defaults);
        assertEquals("Do you want reset device to factory settings?|", dialogText());
        // /RESET is sent only after the positive answer.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("/RESET", sent(1));
    }

    @Test
    public void saveToMemory() throws Exception {
        openConnected();
        click(R.id.btn_saveToS2);
        assertEquals("There is no time in current series", toast());
        click(R.id.button_addToSeries);
        click(R.id.btn_saveToS2);
        // The memory number is added to the closing command: /TME2S for memory 2.
        assertEquals("/TMS /T=8 /TME2S", sent(3));
    }

    @Test
    public void loadFromMemoryReplacesCurrentSeries() throws Exception {
        openConnected();
        click(R.id.btn_loadS3);
        // Loading memory 3 sends a read request and a play request for that memory.
        assertEquals("/TM3R /TM3P", sent(2));
        // Right after that load, the series reply replaces the current series with "8" and "2.5",
        // with the leading zero and ".0" dropped. Without a load, the same line fills the in-play
        // list instead (see ReplyAndSeriesRulesTest).
        reply("/Mine:T=08.0,T=2.5\n");
        TwoWayView series = view(R.id.lvItems_current_series);
        assertEquals(Arrays.asList("8", "2.5"), Arrays.asList(series.getItemAtPosition(0), series.getItemAtPosition(1)));
        assertEquals("Memory 3 loaded successfully", toast());
    }

    @Test
    public void exitClosesScreenAndSocket() throws Exception {
        openConnected();
        click(R.id.button_powerOff);
        assertEquals("Do you want disconnect from device?|", dialogText());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        // The socket is only checked after the screen is destroyed, so it has to be closed by
        // then.
        controller.pause().stop().destroy();
        assertFalse(MainControlDeviceActivity.socket.isConnected());
    }

    @Test
    public void logoTapTogglesRotation() throws Exception {
        openConnected();
        click(R.id.logo_image);
        // The first tap starts an animation and the second clears it.
        assertTrue(view(R.id.logo_image).getAnimation() != null);
        click(R.id.logo_image);
        assertTrue(view(R.id.logo_image).getAnimation() == null);
    }
}
