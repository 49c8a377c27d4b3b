/*
 * Sends device replies and screen clicks through ControlScreenTestBase and checks how the control
 * screen sorts them. A series line fills the in-play list and a play-time line selects within it.
 * Cue lines play sounds, confirmations and unknown lines become toasts, and reports that match the
 * screen send nothing back. It also checks the limits on the current series and the rules a name
 * must meet to save it.
 */
package com.valmerix.rfdcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import org.junit.Test;
import org.lucasr.twowayview.TwoWayView;

/** The reply parsing and the series rules that the control screen's jobs rest on. */
public class ReplyAndSeriesRulesTest extends ControlScreenTestBase {

    @Test
    public void seriesReplyFillsInPlayListThatPlayTimesSelect() throws Exception {
        openConnected();
        // With no memory load asked for, a series line fills the in-play list as "8.0" and leaves
        // the current series empty.
        reply("/Mine:T=08.0,T=2.5\n");
        TwoWayView inPlay = view(R.id.lvItems_show_current_time_series);
        assertEquals(View.VISIBLE, inPlay.getVisibility());
        assertEquals("8.0", inPlay.getItemAtPosition(0));
        assertEquals(0, ((TwoWayView) view(R.id.lvItems_current_series)).getCount());
        reply("/TPlay=02.5\n");
        assertEquals("2.5", text(R.id.textView_current_time));
        // 2.5 is the second time in the in-play list, so position 1 is selected.
        assertEquals(1, inPlay.getSelectedItemPosition());
        reply("/T=8\n");
        // A single /T= line hides the in-play list.
        assertEquals(View.GONE, inPlay.getVisibility());
    }

    @Test
    public void soundCuesPlayWhenFeedbackIsOn() throws Exception {
        openConnected();
        reply("/ST\n");
        assertTrue(activity.sound_attention.isPlaying());
        reply("/ET\n");
        assertTrue(activity.sound_unload.isPlaying());
    }

    @Test
    public void confirmationsAndUnknownRepliesAreToasted() throws Exception {
        openConnected();
        reply("/TM2S\n");
        assertEquals("Series saved on memory 2 successfully", toast());
        reply("/RESET OK\n");
        assertEquals("Device successfully reset to factory settings", toast());
        // Stop followed by Start leaves the stop button visible again.
        reply("/Stop\n/Start\n");
        assertEquals(View.VISIBLE, view(R.id.button_stop_running).getVisibility());
        assertEquals(View.GONE, view(R.id.button_restart_running).getVisibility());
        reply("/Low battery\n");
        // An unknown line is toasted without its leading slash.
        assertEquals("Low battery", toast());
    }

    @Test
    public void reportsMatchingTheScreenAreNotSentBack() throws Exception {
        openConnected();
        reply("/LFN\n/LG:OFF\n/D_off\n/L=0\n");
        click(R.id.imageView_battery);
        // The next command out is the battery query, so none of the four matching reports was sent
        // back.
        assertEquals("/CHGR", sent(1));
    }

    @Test
    public void currentSeriesRefusesZeroAndMoreThanThirty() throws Exception {
        openConnected();
        pickers(0, 0);
        click(R.id.button_addToSeries);
        assertEquals("You can't select 0.0 for time", toast());
        pickers(1, 5);
        // The 31st add is refused: the list stays at 30 and the limit is toasted.
        for (int i = 0; i < 31; i++) {
            click(R.id.button_addToSeries);
        }
        assertEquals(30, ((TwoWayView) view(R.id.lvItems_current_series)).getCount());
        assertEquals("You can set 30 time in each series", toast());
    }

    @Test
    public void seriesNeedsTwoTimesAndAFreeValidName() throws Exception {
        openConnected();
        click(R.id.button_addToSeries);
        click(R.id.button_save_to_series);
        assertEquals("Select at least 2 item for series", toast());
        pickers(6, 0);
        click(R.id.button_addToSeries);
        // An empty name, and names with ",", "!@" or ":", are refused; these are the separators of
        // the stored series string.
        for (String name : new String[]{"", "a,b", "a!@b", "a:b"}) {
            click(R.id.button_save_to_series);
            nameInput().setText(name);
            press(DialogInterface.BUTTON_POSITIVE);
            assertEquals("Please enter valid name for save series\nUser (A-Z,0-9) characters", toast());
        }
        click(R.id.button_save_to_series);
        // def-1 already exists from the first-run defaults.
        nameInput().setText("def-1");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Selected name was exist in list\nplease select another name", toast());
        // "first" saves 8,6 (8 from the starting pickers, then 6). Saving the same times again as
        // "second" is refused, so the stored string ends with "first".
        click(R.id.button_save_to_series);
        nameInput().setText("first");
        press(DialogInterface.BUTTON_POSITIVE);
        click(R.id.button_save_to_series);
        nameInput().setText("second");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Current series was exist in list", toast());
        assertTrue(prefs().getString("definedSeries", "").endsWith("!@first:8,6"));
    }
}
