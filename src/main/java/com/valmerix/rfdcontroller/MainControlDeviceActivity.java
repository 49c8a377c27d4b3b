/*
 * Runs a one-screen remote control for a Bluetooth serial device, with a test mode when no device
 * is set. ProgressListenTask opens an RFCOMM socket, writes a fixed set of queries, then reads
 * newline-ended replies and turns each "/"-prefixed line into UI updates. UI handlers queue
 * commands through ProgressSendTask, which writes each one as "/command\n" and chains batches
 * through a CountDownLatch so they go out in the order they were started. Both tasks share the
 * static device and socket, the streams and the progress dialog: sends open the dialog and most
 * replies close it. Quick times, saved series and feedback settings persist in the private
 * "preDefineNumbers" preferences file. onCreate must look up views, then attach handlers, then
 * start listening.
 */
package com.valmerix.rfdcontroller;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.valmerix.rfdcontroller.seriesList.list_series_item;
import com.valmerix.rfdcontroller.seriesList.series_list_adapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.lucasr.twowayview.TwoWayView;

public class MainControlDeviceActivity  extends AppCompatActivity {

    ImageView imageView, logo_image;
    ImageView imageView_battery;
    RadioGroup radioGroup;
    Button toggle_one, toggle_config, toggle_series, button_load_defaults, button_reset_to_defaults;
    LinearLayout layout_config, layout_one, layout_series;
    TextView textView_playTime, textView_addToSeries, textView_device_name, textView_current_time, textView_seekBar_led_val, textView_seekBar_gap_val, textView_battery_percent;
    SeekBar seekBar_led, seekBar_gap;

    CheckBox checkbox_sound_feedback, checkbox_vibrate_feedback, checkBox_keep_screen_on, checkBox_gap_light_control, checkBox_display_control;
    ImageButton imageButton_clear_current_play, imageButton_playTime, imageButton_playTime_series, buttonOpenSeriesList, imageButton_addToSeries, addToDefaultsTime, button_SavedToSeries, button_powerOff, button_stop_running, button_restart_running;
    ImageButton btn_saveToS1, btn_saveToS2, btn_saveToS3, btn_saveToS4, btn_loadS1, btn_loadS2, btn_loadS3, btn_loadS4;

    TwoWayView lvDefinedTimes, lvCurrentSeries, lvItems_show_current_time_series;
    NumberPicker number_picker_real, number_picker_point;
    /**
     * Static and set from outside this class. A null value is the test mode: both tasks pause
     * briefly, publish "TEST_MODE" and return without touching the socket. onDestroy sets it back
     * to null.
     */
    public static BluetoothDevice device = null;
    /**
     * Static, so it outlives a single activity instance. The listen task opens a new socket only
     * when this is null or not connected. onDestroy and the error paths of both tasks close it.
     */
    public static BluetoothSocket socket;
    /**
     * Set by the listen task when it connects. Its read loop is the only reader of this stream,
     * and every ProgressSendTask writes to the output stream below.
     */
    InputStream inStream;
    OutputStream outputStream;
    /**
     * One spinner shared by both task types, shown in each onPreExecute. It is dismissed by the
     * "close_dialog" progress, by any reply line other than play-time or sound notices, by the end
     * of the listen task, and by a send's onPostExecute only in test mode.
     */
    private ProgressDialog pd;
    RotateAnimation rotate;
    MediaPlayer sound_attention, sound_unload;
    /**
     * Pause in milliseconds after every line written, both in the connect queries and in each send
     * batch. A batch of n commands therefore holds the output for about n × 80 ms.
     */
    int send_packet_delay = 80;
    /**
     * Latch of the most recently started send batch. It starts with a count of zero, so the first
     * batch's await returns at once. Each new batch stores its own latch here and waits on the one
     * it replaced.
     */
    CountDownLatch last_send = new CountDownLatch(0);
    /**
     * In-memory copies of two stored preferences. onCreate loads them, the two checkboxes keep
     * them in step, and vibrate_phone and the play_sound methods read them on every call.
     */
    boolean vibrate_feedback = false, sound_feedback = false;

    AlertDialog.Builder builder_reconnect;
    /**
     * Working series shown in lvCurrentSeries, as strings like "8" or "2.5". Entries come from the
     * pickers, a saved series or a device memory reply. Play-series, save-series and
     * save-to-memory all read it.
     */
    ArrayList<String> items_currentSeries = new ArrayList<String>();
    ArrayAdapter<String> aItems_currentSeries;
    /**
     * Times of the series the device reports as running, kept as the device formats them (for
     * example "6.0"). A later "TPlay=" value can then be found in it by exact indexOf.
     */
    ArrayList<String> items_currentSeries_inPlay;
    ArrayAdapter<String> aItems_currentSeries_inPlay;

    /**
     * Parsed from the "definedSeries" preference in defineEventAndAttribute and handed to the
     * adapter behind the series dialog.
     */
    List<list_series_item> series_List;
    AlertDialog alertDialog_series;
    ListView listView_series_ui;
    series_list_adapter adapter_listview_series;

    /**
     * Holds "TMnR" from the last memory-load click. While it is set, the next ":T=" reply fills
     * the working series instead of the in-play list and resets this to "".
     */
    String last_request = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features can only be requested before any content is added, so this call comes
        // before super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_control_device);

        // Both players are created once here and released in onDestroy. The ST and ET replies
        // start them, gated by sound_feedback.
        sound_attention = MediaPlayer.create(this, R.raw.sound_attention);
        sound_unload = MediaPlayer.create(this, R.raw.sound_unload);
        // All three flags default to true when nothing has been stored yet, so a first run has
        // vibration, sound and keep-screen-on enabled.
        SharedPreferences preGet = this.getSharedPreferences("preDefineNumbers", Context.MODE_PRIVATE);

        vibrate_feedback = preGet.getBoolean("vibrate_feedback", true);
        sound_feedback = preGet.getBoolean("sound_feedback", true);
        boolean keep_screen_on = preGet.getBoolean("keep_screen_on", true);

        // defineObject must run first: the handlers set in defineEventAndAttribute reference the
        // views it looks up. Because those handlers are attached before the setChecked calls
        // below, a call that changes a box runs its listener, which writes the same value back and
        // may vibrate.
        defineObject();
        defineEventAndAttribute();

        if(keep_screen_on)
        {
            checkBox_keep_screen_on.setChecked(true);
            // The flag is also added here directly because setChecked(true) does not call the
            // listener when the box is already checked in the layout.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else
        {
            checkBox_keep_screen_on.setChecked(false);
        }


        if(sound_feedback)
        {
            checkbox_sound_feedback.setChecked(true);
        }
        else
        {
            checkbox_sound_feedback.setChecked(false);
        }

        if(vibrate_feedback)
        {
            checkbox_vibrate_feedback.setChecked(true);
        }
        else
        {
            checkbox_vibrate_feedback.setChecked(false);
        }

        // Listening starts last, once every view and handler exists, because reply lines from the
        // device update those views.
        new ProgressListenTask().execute();
    }

    /**
     * Looks up every view the handlers use and builds three dialogs. The progress dialog and the
     * reconnect builder are configured later, in defineEventAndAttribute. If any lookup throws,
     * every field after it stays null.
     */
    private void defineObject() {
        try
        {
            imageView = findViewById(R.id.imageView_type);
            imageView_battery = findViewById(R.id.imageView_battery);
            radioGroup = findViewById(R.id.radio_group);

            layout_config = findViewById(R.id.layout_config);
            layout_one = findViewById(R.id.layout_one);
            layout_series = findViewById(R.id.layout_series);

            toggle_one = findViewById(R.id.toggle_one);
            toggle_config = findViewById(R.id.toggle_config_monitor);
            toggle_series = findViewById(R.id.toggle_run);

            button_load_defaults = findViewById(R.id.button_load_defaults);
            button_reset_to_defaults = findViewById(R.id.button_reset_to_defaults);
            imageButton_clear_current_play = findViewById(R.id.imageButton_clear_current_play);

            imageButton_addToSeries = findViewById(R.id.button_addToSeries);
            imageButton_playTime = findViewById(R.id.button_playTime);
            imageButton_playTime_series = findViewById(R.id.button_playTime_series);
            textView_addToSeries = findViewById(R.id.textView_addToSeries);
            textView_playTime = findViewById(R.id.textView_playTime);
            lvDefinedTimes = findViewById(R.id.lvItems_definedTime);
            addToDefaultsTime = findViewById(R.id.button_addToDefaultsTime);

            lvCurrentSeries = findViewById(R.id.lvItems_current_series);
            lvItems_show_current_time_series = findViewById(R.id.lvItems_show_current_time_series);
            button_SavedToSeries = findViewById(R.id.button_save_to_series);

            textView_seekBar_led_val = findViewById(R.id.textView_led_level_value);
            textView_seekBar_gap_val = findViewById(R.id.textView_gap_level_value);

            seekBar_led = findViewById(R.id.seekBar_led_level_value);
            seekBar_gap = findViewById(R.id.seekBar_gap_level_value);

            button_powerOff = findViewById(R.id.button_powerOff);

            button_stop_running = findViewById(R.id.button_stop_running);
            button_restart_running = findViewById(R.id.button_restart_running);


            checkBox_gap_light_control = findViewById(R.id.checkbox_gap_light_control);
            checkBox_display_control = findViewById(R.id.checkbox_display_control);

            checkBox_keep_screen_on = findViewById(R.id.checkbox_keep_screen_on);
            checkbox_sound_feedback = findViewById(R.id.checkbox_sound_feedback);
            checkbox_vibrate_feedback = findViewById(R.id.checkbox_vibrate_feedback);

            textView_device_name = findViewById(R.id.textView_device_name);

            number_picker_real = findViewById(R.id.number_picker_real);
            number_picker_point = findViewById(R.id.number_picker_point);
            textView_current_time = findViewById(R.id.textView_current_time);

            // Shared spinner used by both task types; its style and message are set in
            // defineEventAndAttribute.
            pd = new ProgressDialog(this);
            builder_reconnect = new AlertDialog.Builder(this, R.style.MyDialogTheme);

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
            ViewGroup viewGroup = findViewById(android.R.id.content);
            // Inflated with the content root as parent only for its layout parameters (attach is
            // false). The resulting dialog is created once, then shown by buttonOpenSeriesList and
            // hidden after a series is picked.
            View dialogView = LayoutInflater.from(this).inflate(R.layout.list_dialog, viewGroup, false);
            builder.setView(dialogView);
            alertDialog_series = builder.create();

            listView_series_ui = dialogView.findViewById(R.id.listView_series);
            buttonOpenSeriesList = findViewById(R.id.buttonOpenSeriesList);

            logo_image = findViewById(R.id.logo_image);
            textView_battery_percent = findViewById(R.id.textView_battery_percent);

            btn_saveToS1 = findViewById(R.id.btn_saveToS1);
            btn_saveToS2 = findViewById(R.id.btn_saveToS2);
            btn_saveToS3 = findViewById(R.id.btn_saveToS3);
            btn_saveToS4 = findViewById(R.id.btn_saveToS4);

            btn_loadS1 = findViewById(R.id.btn_loadS1);
            btn_loadS2 = findViewById(R.id.btn_loadS2);
            btn_loadS3 = findViewById(R.id.btn_loadS3);
            btn_loadS4 = findViewById(R.id.btn_loadS4);
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Attaches every handler, fills the pickers and lists, and loads the stored quick times and
     * series. Everything runs inside one try, so an exception skips the rest of the setup and is
     * only logged.
     */
    private void defineEventAndAttribute() {
        try
        {
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                    // This listener also runs when a device reply checks a radio button from code,
                    // so that change sends LFN or LFO back as well.
                    vibrate_phone();

                    if (checkedId == R.id.radio_new) {
                        // Fades the type image out and the new drawable in, then queues the
                        // matching command. The leading "1" is the filler argument that
                        // ProgressSendTask skips.
                        ImageViewAnimatedChange(MainControlDeviceActivity.this, imageView, R.drawable.new_c);
                        new ProgressSendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "1" , "LFN");
                    }
                    else if (checkedId == R.id.radio_old) {
                        ImageViewAnimatedChange(MainControlDeviceActivity.this, imageView, R.drawable.old_c);
                        new ProgressSendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "1" , "LFO");
                    }
                }
            });

            toggle_one.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    vibrate_phone();

                    // toHexString of the selected colour 0xff0099cc is "ff0099cc", so clicking the
                    // toggle that is already selected does nothing. The cast needs a ColorDrawable
                    // background, which the setBackgroundColor calls after these listeners give
                    // all three toggles before any click can happen.
                    String colorToHex = Integer.toHexString(((ColorDrawable) toggle_one.getBackground()).getColor());
                    if(!colorToHex.equals("ff0099cc")){
                        toggle_one.setBackgroundColor(0xff0099cc);
                        toggle_series.setBackgroundColor(0xAAA);
                        toggle_config.setBackgroundColor(0xAAA);

                        // Single-time mode shows the play button and hides add-to-series, so the
                        // picked time is sent straight to the device.
                        imageButton_playTime.setVisibility(View.VISIBLE);
                        textView_playTime.setVisibility(View.VISIBLE);
                        imageButton_addToSeries.setVisibility(View.GONE);
                        textView_addToSeries.setVisibility(View.GONE);

                        animation_view_expand_collapse.expand(layout_one);
                        animation_view_expand_collapse.collapse(layout_series);
                        animation_view_expand_collapse.collapse(layout_config);

                    }
                }
            });

            toggle_series.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    vibrate_phone();
                    String colorToHex = Integer.toHexString(((ColorDrawable) toggle_series.getBackground()).getColor());
                    if(!colorToHex.equals("ff0099cc")){
                        toggle_series.setBackgroundColor(0xff0099cc);
                        toggle_one.setBackgroundColor(0xAAA);
                        toggle_config.setBackgroundColor(0xAAA);

                        // Series mode keeps the picker panel open next to the series panel and
                        // swaps the play button for add-to-series, so picked times build the
                        // working series instead.
                        imageButton_playTime.setVisibility(View.GONE);
                        textView_playTime.setVisibility(View.GONE);
                        imageButton_addToSeries.setVisibility(View.VISIBLE);
                        textView_addToSeries.setVisibility(View.VISIBLE);

                        animation_view_expand_collapse.expand(layout_one);
                        animation_view_expand_collapse.expand(layout_series);
                        animation_view_expand_collapse.collapse(layout_config);


                    }
                }
            });

            toggle_config.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    vibrate_phone();
                    String colorToHex = Integer.toHexString(((ColorDrawable) toggle_config.getBackground()).getColor());
                    if(!colorToHex.equals("ff0099cc")){
                        toggle_config.setBackgroundColor(0xff0099cc);
                        toggle_series.setBackgroundColor(0xAAA);
                        toggle_one.setBackgroundColor(0xAAA);

                        // Config mode collapses both playing panels.
                        animation_view_expand_collapse.expand(layout_config);
                        animation_view_expand_collapse.collapse(layout_series);
                        animation_view_expand_collapse.collapse(layout_one);
                    }
                }
            });

            // Config is the starting mode. These calls also give every toggle the ColorDrawable
            // background that the click handlers cast.
            toggle_config.setBackgroundColor(0xff0099cc);
            toggle_one.setBackgroundColor(0xAAA);
            toggle_series.setBackgroundColor(0xAAA);

            SharedPreferences preGet = MainControlDeviceActivity.this.getSharedPreferences("preDefineNumbers", Context.MODE_PRIVATE);
            // Stored as one comma-joined string such as "8.0,2.5". An empty string splits to [""],
            // which the loop below skips, so the list starts empty.
            String definedNumbers = preGet.getString("definedNumbers", "");
            String[] definedNumber = definedNumbers.split(",");
            ArrayList<String> items_definedTime = new ArrayList<String>();
            for (int ii = 0; ii <  definedNumber.length; ii++)
            {
                if(!definedNumber[ii].equals(""))
                {
                    items_definedTime.add(definedNumber[ii]);
                }
            }


            ArrayAdapter<String> aItems_definedTime = new ArrayAdapter<String>(this, R.layout.simple_list_item_1, items_definedTime);
            lvDefinedTimes.setAdapter(aItems_definedTime);
            lvDefinedTimes.setItemMargin(10);

            addToDefaultsTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    vibrate_phone();
                    // Built as whole part, ".", then tenth. For example pickers 2 and 5 give
                    // "2.5", and 8 and 0 give "8.0". The duplicate check compares these strings
                    // exactly.
                    String time_selected = number_picker_real.getValue() + "." + number_picker_point.getValue();

                    if(items_definedTime.contains(time_selected)){

                        Toast.makeText(MainControlDeviceActivity.this, "Selected number was exist in list", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if(time_selected.equals("0.0")){
                        Toast.makeText(MainControlDeviceActivity.this, "You can't select 0.0 for time", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    items_definedTime.add(time_selected);
                    aItems_definedTime.notifyDataSetChanged();
                    // Scrolls to the entry just added, which is always last.
                    lvDefinedTimes.setSelection(lvDefinedTimes.getCount() - 1);

                    // Rebuilds the whole comma list and commits it synchronously, so the stored
                    // string matches the list after every add. For example ["8.0","2.5"] becomes
                    // "8.0,2.5".
                    String defs = "";
                    for (int ii = 0; ii < items_definedTime.size(); ii++) {
                        defs += items_definedTime.get(ii);
                        if(ii != items_definedTime.size() - 1)
                            defs += ",";
                    }

                    SharedPreferences preGet = MainControlDeviceActivity.this.getSharedPreferences("preDefineNumbers", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preGet.edit();
                    editor.putString("definedNumbers", defs);
                    editor.commit();


                }
            });

            lvDefinedTimes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                    vibrate_phone();
                    String item = lvDefinedTimes.getItemAtPosition(i).toString();
                    // "2.5" splits into 2 and 5, which go into the two pickers. An entry without a
                    // dot, such as "10" from the defaults, sets only the whole part and leaves the
                    // tenth picker where it was.
                    String[] selected_time = item.split("\\.");
                    int real = Integer.parseInt(selected_time[0]);
                    number_picker_real.setValue(real);
                    if(selected_time.length > 1)
                    {
                        int point = Integer.parseInt(selected_time[1]);
                        number_picker_point.setValue(point);
                    }
                    vibrate_phone();
                }
            });

            lvDefinedTimes.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int index, long l) {

                    vibrate_phone();
                    // The position indexes items_definedTime directly because the adapter wraps
                    // that same list. The stored string is then rebuilt and saved, as in the add
                    // handler.
                    String item = items_definedTime.get(index);
                    items_definedTime.remove(index);
                    aItems_definedTime.notifyDataSetChanged();

                    String defs = "";
                    for (int ii = 0; ii < items_definedTime.size(); ii++) {
                        defs += items_definedTime.get(ii);
                        if(ii != items_definedTime.size() - 1)
                            defs += ",";
                    }

                    SharedPreferences preGet = MainControlDeviceActivity.this.getSharedPreferences("preDefineNumbers", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preGet.edit();
                    editor.putString("definedNumbers", defs);
                    editor.commit();
                    Log.i("TAG_", "definedNumbers:" + defs);

                    Toast.makeText(MainControlDeviceActivity.this, "item: " + item + " removed from list", Toast.LENGTH_SHORT).show();
                    return false;
                }
            });

            // Each adapter wraps its list directly, so every change to a list must be followed by
            // notifyDataSetChanged before the view shows it.
            aItems_currentSeries = new ArrayAdapter<String>(this, R.layout.simple_list_item_2, items_currentSeries);
            lvCurrentSeries.setAdapter(aItems_currentSeries);
            lvCurrentSeries.setItemMargin(10);

            items_currentSeries_inPlay = new ArrayList<String>();
            aItems_currentSeries_inPlay = new ArrayAdapter<String>(this, R.layout.simple_list_item_3_inplay, items_currentSeries_inPlay);
            lvItems_show_current_time_series.setAdapter(aItems_currentSeries_inPlay);
            // The in-play list is display only. Replies switch it on when a running series is
            // reported and off for a single time, and TPlay values highlight its rows.
            lvItems_show_current_time_series.setEnabled(false);
            lvItems_show_current_time_series.setItemMargin(10);

            imageView_battery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    vibrate_phone();
                    // Same charge query that the connect sequence sends. The "CHG=" reply then
                    // updates the percentage text.
                    new ProgressSendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "1" , "CHGR");
                }
            });

            imageButton_clear_current_play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    vibrate_phone();
                    // Empties only the working series; saved series and device memories are
                    // unchanged.
                    items_currentSeries.clear();
                    aItems_currentSeries.notifyDataSetChanged();
                }
            });


            imageButton_addToSeries.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // add to series
                    vibrate_phone();

                    // Caps the working series at 30 entries. The list view's count mirrors
                    // items_currentSeries.
                    if(lvCurrentSeries.getCount() >= 30)
                    {
                        Toast.makeText(MainControlDeviceActivity.this, "You can set 30 time in each series", Toast.LENGTH_SHORT).show();
                        return;
                    }


                    String time_selected = number_picker_real.getValue() + "." + number_picker_point.getValue();

                    if(time_selected.equals("0.0")){
                        Toast.makeText(MainControlDeviceActivity.this, "You can't select 0.0 for time", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // ".0" is dropped, so "8.0" is stored as "8" while "2.5" stays as it is. Saved
                    // series and memory loads use the same form, so equal series compare equal as
                    // text.
                    items_currentSeries.add(time_selected.replace(".0", ""));
                    aItems_currentSeries.notifyDataSetChanged();
                    lvCurrentSeries.setSelection(lvCurrentSeries.getCount() - 1);
                }
            });


            lvCurrentSeries.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int index, long l) {
                    vibrate_phone();

                    String item = items_currentSeries.get(index);
                    items_currentSeries.remove(index);
                    aItems_currentSeries.notifyDataSetChanged();
                    Toast.makeText(MainControlDeviceActivity.this, "item: " + item + " removed from list", Toast.LENGTH_SHORT).show();

                    return false;
                }
            });

            button_SavedToSeries.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The size check comes before the vibration, so a rejected click shows only
                    // the toast.
                    if(items_currentSeries.size() < 2)
                    {
                        Toast.makeText(MainControlDeviceActivity.this, "Select at least 2 item for series", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    vibrate_phone();

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainControlDeviceActivity.this, R.style.MyDialogTheme);
                    builder.setTitle("Save current series\n" + "Enter new name for series:");
                    final EditText input = new EditText(MainControlDeviceActivity.this);
                    input.setHint("maximum 8 character");
                    // Caps the name at 8 characters.
                    input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(8) });
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    builder.setView(input);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            vibrate_phone();
                            String new_series_name = input.getText().toString();
                            // ",", ":" and "!@" are separators in the stored format
                            // "name:times!@name:times". A name holding any of them would split
                            // into the wrong fields on the next load.
                            if(new_series_name.equals("") || new_series_name.contains(",") || new_series_name.contains("!@") || new_series_name.contains(":"))
                            {
                                Toast.makeText(MainControlDeviceActivity.this, "Please enter valid name for save series\nUser (A-Z,0-9) characters", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            String seriesNumbers = "";
                            for (int i = 0; i < items_currentSeries.size(); i++) {
                                // For example ["8","6","2.5"] gives "8,6,2.5".
                                seriesNumbers += items_currentSeries.get(i).replace(".0", "");
                                if (i != items_currentSeries.size() - 1) {
                                    seriesNumbers += ",";
                                }
                            }

                            list_series_item newItem = new list_series_item(new_series_name, seriesNumbers);

                            // Rejects the save when any saved series has the same name or exactly
                            // the same times string. The first match in list order decides which
                            // toast appears.
                            for (int i = 0; i < adapter_listview_series.seriesList.size(); i++)
                            {
                                if(adapter_listview_series.seriesList.get(i).getSeriesName().equals(newItem.getSeriesName()))
                                {
                                    Toast.makeText(MainControlDeviceActivity.this, "Selected name was exist in list\n" +
                                            "please select another name", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                else if(adapter_listview_series.seriesList.get(i).getSeriesNumber().equals(newItem.getSeriesNumber()))
                                {
                                    Toast.makeText(MainControlDeviceActivity.this, "Current series was exist in list", Toast.LENGTH_SHORT).show();
                                    return;
                                }

                            }


                            if(seriesNumbers.equals(""))
                            {
                                Toast.makeText(MainControlDeviceActivity.this, "Please fill time series and try again", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // Added to the adapter's list so it appears in the series dialog at
                            // once.
                            adapter_listview_series.seriesList.add(newItem);
                            adapter_listview_series.notifyDataSetChanged();

                            // Writes out the whole list again, for example
                            // "def-1:8,8,6,6,8,8,6,6!@mine:8,6,2.5", and commits it synchronously.
                            String sLists = "";
                            for (int i = 0; i < adapter_listview_series.seriesList.size(); i++) {
                                sLists += adapter_listview_series.seriesList.get(i).getSeriesName() + ":" + adapter_listview_series.seriesList.get(i).getSeriesNumber();
                                if (i != adapter_listview_series.seriesList.size() - 1) {
                                    sLists += "!@";
                                }
                            }

                            SharedPreferences preGet = MainControlDeviceActivity.this.getSharedPreferences("preDefineNumbers", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = preGet.edit();
                            editor.putString("definedSeries", sLists);
                            editor.commit();

                            Toast.makeText(MainControlDeviceActivity.this, "Series " + new_series_name + " was saved successfully", Toast.LENGTH_SHORT).show();

                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            vibrate_phone();
                            dialog.cancel();
                        }
                    });

                    builder.show();
                }
            });

            seekBar_led.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    // Progress 0 is shown as 1, and the touch-stop handler also sends at least 1.
                    // Replies carrying "L=" set the progress from code and update this label too.
                    if (i == 0){
                        i = 1;
                    }
                    try
                    {
                        seekBar.setProgress(i);
                        textView_seekBar_led_val.setText("" + i);
                    }
                    catch (Exception e)
                    {

                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Called only when the user lets go of the bar, so progress set by device
                    // replies updates the label without sending anything back. For example
                    // releasing at 40 queues "L=40".
                    try
                    {
                        vibrate_phone();
                        int i = seekBar.getProgress();
                        if (i == 0){
                            i = 1;
                        }
                        textView_seekBar_led_val.setText("" + i);
                        new ProgressSendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "1" , "L=" + i);
                    }
                    catch (Exception e)
                    {

                    }
                }
            });

            seekBar_gap.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    // Unlike the LED bar, the gap bar keeps 0 as a valid value.
                    try
                    {
                        seekBar.setProgress(i);
                        textView_seekBar_gap_val.setText("" + i);
                    }
                    catch (Exception e)
                    {

                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    try
                    {
                        vibrate_phone();

                        int i = seekBar.getProgress();
                        textView_seekBar_gap_val.setText("" + i);
                        // For example releasing at 12 queues "Tg12". Replies carrying "g=" move
                        // this bar from code without sending.
                        new ProgressSendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "1" , "Tg" + i);
                    }
                    catch (Exception e)
                    {

                    }
                }
            });

            button_powerOff.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    vibrate_phone();
                    showExitPrompt();
                }
            });

            imageButton_playTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    vibrate_phone();

                    // For example pickers 2 and 5 queue "TSS" and then "T=2.5" in one batch.
                    String time_selected = number_picker_real.getValue() + "." + number_picker_point.getValue();
                    if(time_selected.equals("0.0"))
                    {
                        Toast.makeText(MainControlDeviceActivity.this, "You can't select 0.0 for time", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    new ProgressSendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "1" ,"TSS", "T=" + time_selected);
                }
            });

            imageButton_playTime_series.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    vibrate_phone();
                    // A single entry is played like a picked time. Two or more are sent as a
                    // framed series that carries a name.
                    if(items_currentSeries.size() == 0)
                    {
                        Toast.makeText(MainControlDeviceActivity.this, "There is no time in current play", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    else if(items_currentSeries.size() == 1)
                    {
                        // Entries were stored without ".0", so a lone "8" goes out as "T=8".
                        String time_selected = items_currentSeries.get(0);
                        new ProgressSendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "1" ,"TSS", "T=" + time_selected);
                    }
                    else
                    {

                        List<String> items = new ArrayList<>();
                        for (int i = 0; i < items_currentSeries.size(); i++)
                        {
                            items.add("T=" + items_currentSeries.get(i));
                        }

                        String seriesNumbers = "";
                        for (int i = 0; i < items_currentSeries.size(); i++) {
                            seriesNumbers += items_currentSeries.get(i);
                            if (i != items_currentSeries.size() - 1) {
                                seriesNumbers += ",";
                            }
                        }

                        list_series_item newItem = new list_series_item("temp", seriesNumbers);
                        String newSeriesName = "Series";

                        // The loop does not stop at the first match, so the last saved series with
                        // identical times supplies the name. With no match the name stays
                        // "Series".
                        for (int i = 0; i < adapter_listview_series.seriesList.size(); i++)
                        {
                            if(adapter_listview_series.seriesList.get(i).getSeriesNumber().equals(newItem.getSeriesNumber()))
                            {
                                newSeriesName = adapter_listview_series.seriesList.get(i).getSeriesName();
                            }
                        }


                        // For example ["8","6"] with no matching saved series becomes
                        // "1","TMS","N=Series","T=8","T=6","TME". The send task skips the leading
                        // "1".
                        items.add(0, "1");
                        items.add(1, "TMS");
                        items.add(2, "N=" + newSeriesName);
                        items.add("TME");
                        new ProgressSendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, items.toArray(new String[0]));
                    }
                }
            });

            button_stop_running.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    vibrate_phone();
                    // The stop and restart buttons swap only when the device replies "Stop" or
                    // "Start", not on this click.
                    new ProgressSendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "1" ,"Stop");
                }
            });

            button_restart_running.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    vibrate_phone();
                    new ProgressSendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "1" ,"Start");
                }
            });


            // A reply of "LG:ON" or "LG:OFF" checks this box from code, which also runs this
            // listener and sends the command back.
            checkBox_gap_light_control.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    vibrate_phone();
                    if(isChecked)
                    {
                        new ProgressSendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "1" ,"LGon");
                    }
                    else
                    {
                        new ProgressSendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "1" ,"LGoff");
                    }
                }
            });

            // Checked from code by "D_on" and "D_off" replies, which likewise runs this listener
            // and sends the command back.
            checkBox_display_control.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    vibrate_phone();
                    if(isChecked)
                    {
                        new ProgressSendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "1" ,"D_on");
                    }
                    else
                    {
                        new ProgressSendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "1" ,"D_off");
                    }
                }
            });


            // The window flag and the stored value change together, and commit writes the value
            // synchronously before returning.
            checkBox_keep_screen_on.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
               @Override
               public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                   vibrate_phone();
                   SharedPreferences preGet = MainControlDeviceActivity.this.getSharedPreferences("preDefineNumbers", Context.MODE_PRIVATE);
                   SharedPreferences.Editor editor = preGet.edit();

                   if(isChecked)
                   {
                       getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                       editor.putBoolean("keep_screen_on", true);
                   }
                   else
                   {
                       getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                       editor.putBoolean("keep_screen_on", false);
                   }
                    editor.commit();
               }
           });


            // Updates the in-memory flag used by the sound methods and stores it for the next
            // launch.
            checkbox_sound_feedback.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
               @Override
               public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                   vibrate_phone();

                   SharedPreferences preGet = MainControlDeviceActivity.this.getSharedPreferences("preDefineNumbers", Context.MODE_PRIVATE);
                   SharedPreferences.Editor editor = preGet.edit();

                   if(isChecked)
                   {
                       sound_feedback = true;
                       editor.putBoolean("sound_feedback", true);
                   }
                   else
                   {
                       sound_feedback = false;
                       editor.putBoolean("sound_feedback", false);
                   }

                   editor.commit();
               }
           });

            // Once this box is cleared, vibrate_phone does nothing, including the vibration this
            // listener requests.
            checkbox_vibrate_feedback.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
               @Override
               public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                   vibrate_phone();

                   SharedPreferences preGet = MainControlDeviceActivity.this.getSharedPreferences("preDefineNumbers", Context.MODE_PRIVATE);
                   SharedPreferences.Editor editor = preGet.edit();

                   if(isChecked)
                   {
                       vibrate_feedback = true;
                       editor.putBoolean("vibrate_feedback", true);
                   }
                   else
                   {
                       vibrate_feedback = false;
                       editor.putBoolean("vibrate_feedback", false);
                   }
                   editor.commit();
               }
           });

            // Shows the connected device's name, or "Test-Mode" when no device was set.
            if(device != null)
                textView_device_name.setText(device.getName());
            else
                textView_device_name.setText("Test-Mode");

            // The whole-part picker shows 0 to 20 and the tenth picker 0 to 9, which together
            // cover 0.0 to 20.9. The pickers start at 8.0.
            List<String> listReal = new ArrayList<>();
            for (int i=0; i<=20; i++) { listReal.add(String.valueOf(i)); }
            number_picker_real.setMinValue(0);
            number_picker_real.setMaxValue(listReal.size()-1);
            number_picker_real.setDisplayedValues(listReal.toArray(new String[0]));
            number_picker_real.setValue(8);

            List<String> listPoint = new ArrayList<>();
            for (int i=0; i<=9; i++) { listPoint.add(String.valueOf(i)); }
            number_picker_point.setMinValue(0);
            number_picker_point.setMaxValue(listPoint.size()-1);
            number_picker_point.setDisplayedValues(listPoint.toArray(new String[0]));
            number_picker_point.setValue(0);

            setFontTextView(this, textView_current_time);

            // Cancelable, so the user can close the spinner while a send or reply is still
            // pending.
            pd.setIndeterminate(false);
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setMessage("Please wait");
            pd.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.gradient_background_all));
            pd.setCancelable(true);

            // Configured once here. The listen task's onPostExecute calls create().show() each
            // time the read loop ends. YES starts a fresh listen task, which reconnects if the
            // socket is closed, and NO finishes the activity.
            builder_reconnect.setTitle("Device disconnected!");
            builder_reconnect.setMessage("Do you want to reconnect?");
            builder_reconnect.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    vibrate_phone();
                    dialog.dismiss();
                    new ProgressListenTask().execute();
                }
            });

            builder_reconnect.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    vibrate_phone();
                    dialog.dismiss();
                    finish();
                }
            });


            // Uses the same "name:times!@name:times" format that the save and load-defaults
            // handlers write.
            String definedSeries = preGet.getString("definedSeries", "");

            series_List = new ArrayList<>();
            String[] items = definedSeries.split("!@");
            for (int i = 0; i < items.length; i++)
            {
                if(!items[i].equals(""))
                {
                    // Names cannot hold ":", so name_and_times[0] is the name and
                    // name_and_times[1] the times. An empty stored string splits to [""], which
                    // the check above skips.
                    String[] name_and_times = items[i].split(":");
                    series_List.add(new list_series_item(name_and_times[0], name_and_times[1]));
                }
            }

            adapter_listview_series = new series_list_adapter(this, R.layout.series_list_item, series_List, alertDialog_series);
            listView_series_ui.setAdapter(adapter_listview_series);

            listView_series_ui.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    vibrate_phone();

                    // Replaces the working series with the saved times (minus ".0"), closes the
                    // dialog, then clicks the play-series button. Picking a series therefore sends
                    // it to the device at once.
                    String seriesNumber = series_List.get(position).getSeriesNumber();
                    items_currentSeries.clear();
                    String[] items = seriesNumber.split(",");
                    for (String i : items) {
                        items_currentSeries.add(i.replace(".0", ""));
                    }
                    aItems_currentSeries.notifyDataSetChanged();
                    alertDialog_series.hide();
                    Toast.makeText(MainControlDeviceActivity.this, "item " + adapter_listview_series.seriesList.get(position).getSeriesName() + " loaded successfully", Toast.LENGTH_SHORT).show();
                    imageButton_playTime_series.performClick();

                }
            });

            buttonOpenSeriesList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    vibrate_phone();
                    // An empty list opens a short notice instead of the empty series dialog.
                    if(adapter_listview_series.seriesList.size() == 0)
                    {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainControlDeviceActivity.this, R.style.MyDialogTheme);
                        alertDialogBuilder.setTitle("There is no item in series list.");
                        alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                vibrate_phone();
                                dialog.cancel();
                            }
                        });
                        alertDialogBuilder.show();
                    }
                    else
                    {
                        alertDialog_series.show();
                    }
                }
            });

            // Full turn around the image centre over 4 s, reversing on each repeat, with no end. A
            // click on the logo starts or clears it.
            rotate = new RotateAnimation(0f, 360f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(4000);
            rotate.setRepeatCount(Animation.INFINITE);
            rotate.setRepeatMode(Animation.REVERSE);

            logo_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    vibrate_phone();
                    if(logo_image.getAnimation() != null)
                        logo_image.clearAnimation();
                    else
                        logo_image.startAnimation(rotate);
                }
            });

            button_reset_to_defaults.setOnClickListener(new View.OnClickListener()
            {
               @Override
               public void onClick(View v) {
                   try
                   {
                       // Asks for confirmation first; only Yes queues "RESET". The "RESET" reply
                       // shows a success toast.
                       AlertDialog.Builder builder = new AlertDialog.Builder(MainControlDeviceActivity.this, R.style.MyDialogTheme);
                       builder.setTitle("Do you want reset device to factory settings?");
                       builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                               vibrate_phone();
                               new ProgressSendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "1" ,"RESET");
                           }
                       });
                       builder.setNegativeButton("No",new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                               vibrate_phone();
                           }
                       });

                       AlertDialog alert = builder.create();
                       alert.show();
                   }
                   catch (Exception ex)
                   {
                       ex.printStackTrace();
                   }
               }
           });

            button_load_defaults.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Merges ten default quick times into the stored list, for example "8.0"
                    // stored becomes "8.0,10,8,6,..." since matching is by exact text. Both the
                    // visible list and the stored string grow in the same loop.
                    SharedPreferences preGet = MainControlDeviceActivity.this.getSharedPreferences("preDefineNumbers", Context.MODE_PRIVATE);
                    String definedNumbers = preGet.getString("definedNumbers", "");
                    List<String> list = Arrays.asList(definedNumbers.split(","));
                    List<String> definedNumbersArrayList = Arrays.asList("10", "8", "6", "4", "3", "2.5", "2.2", "2", "1.7", "1.5");
                    for (String item: definedNumbersArrayList) {
                        if(list.contains(item))
                            continue;

                        items_definedTime.add(item);
                        aItems_definedTime.notifyDataSetChanged();

                        if(!(definedNumbers.equals("")))
                            definedNumbers += ",";
                        definedNumbers += item;
                    }

                    SharedPreferences.Editor editor = preGet.edit();
                    editor.putString("definedNumbers", definedNumbers);
                    editor.commit();
                    // Nine default series in "name:times" form. Each is added only when no saved
                    // series already has its name, so saved series keep their place and their
                    // times.
                    String[] default_series = {"def-1:8,8,6,6,8,8,6,6", "def-2:8,6,8,6,8,6", "def-3:6,6,4,4,6,6,4,4", "def-4:6,4,6,4,6,4",
                            "def-5:4,4,8,8,4,4,8,8", "def-6:4,8,4,8,4,8", "def-7:3,3,3,8,8,3,3,3,8,8", "def-8:2,2,2,6,6,2,2,2,6,6", "def-9:1.7,1.7,1.7,4,4,1.7,1.7,1.7,4,4"};
                    for (int i = 0; i < default_series.length; i++)
                    {
                        String[] name_and_times = default_series[i].split(":");
                        list_series_item series = new list_series_item(name_and_times[0], name_and_times[1]);
                        boolean is_new = true;
                        for (int ii = 0; ii < adapter_listview_series.seriesList.size(); ii++)
                        {
                            if(adapter_listview_series.seriesList.get(ii).getSeriesName().equals(series.getSeriesName()))
                            {
                                is_new = false;
                                break;
                            }
                        }
                        if(is_new)
                            adapter_listview_series.seriesList.add(series);
                    }
                    adapter_listview_series.notifyDataSetChanged();

                    String sLists = "";
                    for (int ii = 0; ii < adapter_listview_series.seriesList.size(); ii++) {
                        sLists += adapter_listview_series.seriesList.get(ii).getSeriesName() + ":" + adapter_listview_series.seriesList.get(ii).getSeriesNumber();
                        if (ii != adapter_listview_series.seriesList.size() - 1) {
                            sLists += "!@";
                        }
                    }
                    // The same editor is reused, so this commit also rewrites definedNumbers with
                    // the value put above.
                    editor.putString("definedSeries", sLists);
                    editor.commit();

                    // On the first run the automatic click below happens while isFirst is still
                    // true, so the confirmation is shown only when the user presses the button
                    // later.
                    if(!preGet.getBoolean("isFirst", true))
                    {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainControlDeviceActivity.this, R.style.MyDialogTheme);
                        alertDialogBuilder.setTitle("Load defaults successfully completed.");
                        alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                vibrate_phone();
                                dialog.cancel();
                            }
                        });
                        alertDialogBuilder.show();
                    }
                }
            });

            // On first launch the defaults are loaded without a click, and isFirst is cleared
            // afterwards so later launches leave the stored lists alone.
            if(preGet.getBoolean("isFirst", true))
            {
                button_load_defaults.callOnClick();
                SharedPreferences.Editor editor = preGet.edit();
                editor.putBoolean("isFirst", false);
                editor.commit();
            }


            // Slots 1 to 4 each get their own save and load listener carrying the slot number.
            btn_saveToS1.setOnClickListener(new OnclickListener_SaveToMemory(1));
            btn_saveToS2.setOnClickListener(new OnclickListener_SaveToMemory(2));
            btn_saveToS3.setOnClickListener(new OnclickListener_SaveToMemory(3));
            btn_saveToS4.setOnClickListener(new OnclickListener_SaveToMemory(4));


            btn_loadS1.setOnClickListener(new OnclickListener_LoadFromMemory(1));
            btn_loadS2.setOnClickListener(new OnclickListener_LoadFromMemory(2));
            btn_loadS3.setOnClickListener(new OnclickListener_LoadFromMemory(3));
            btn_loadS4.setOnClickListener(new OnclickListener_LoadFromMemory(4));
        }
        catch (Exception ex)
        {
            Log.e("_TAG", ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Holds a slot number; its click only triggers vibrate_phone.
     */
    class OnclickListener_PlayMemory implements View.OnClickListener {

        private int id = -1;
        public OnclickListener_PlayMemory(int id) {
            this.id = id;
        }
        @Override
        public void onClick(View view) {
            vibrate_phone();
        }
    }

    /**
     * Sends the working series to a device memory slot. For example slot 3 with ["8","6"] queues
     * "1","TMS","T=8","T=6","TME3S", and a "TM3S" reply shows a success toast.
     */
    class OnclickListener_SaveToMemory implements View.OnClickListener {

        private int id = -1;
        public OnclickListener_SaveToMemory(int id) {
            this.id = id;
        }

        @Override
        public void onClick(View view) {
            vibrate_phone();
            if(items_currentSeries.size() == 0)
            {
                Toast.makeText(MainControlDeviceActivity.this, "There is no time in current series", Toast.LENGTH_SHORT).show();
                return;
            }




            List<String> items = new ArrayList<>();
            for (int i = 0; i < items_currentSeries.size(); i++)
            {
                items.add("T=" + items_currentSeries.get(i));
            }

            items.add(0, "1");
            items.add(1, "TMS");
            items.add("TME" + this.id + "S");
            new ProgressSendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, items.toArray(new String[0]));
        }
    }

    /**
     * Sets last_request before queuing, so the ":T=" reply is routed into the working series. For
     * example slot 2 sends "TM2R" and then "TM2P".
     */
    class OnclickListener_LoadFromMemory implements View.OnClickListener {
        private int id = -1;

        public OnclickListener_LoadFromMemory(int id) {
            this.id = id;
        }

        @Override
        public void onClick(View view) {
            vibrate_phone();
            last_request = "TM" + this.id + "R";
            new ProgressSendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "1", "TM" + this.id + "R", "TM" + this.id + "P");
        }
    }

    /**
     * Yes finishes the activity, and onDestroy then closes the socket. No only vibrates and closes
     * the prompt.
     */
    private void showExitPrompt() {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
            builder.setTitle("Do you want disconnect from device?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    vibrate_phone();
                    finish();
                }
            });
            builder.setNegativeButton("No",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    vibrate_phone();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();

        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Loads the typeface from the app assets each time it is called.
     */
    public void setFontTextView(Context context,TextView tv){
        Typeface fontTextView = Typeface.createFromAsset(context.getAssets(), "fonts/digital_2.ttf");
        tv.setTypeface(fontTextView);
    }

    /**
     * The new image is set only when the fade-out ends, then the view fades back in, so the swap
     * is never visible mid-fade. A context is passed in because the method is static.
     */
    public static void ImageViewAnimatedChange(Context c, final ImageView v, final int new_image)
    {
        final Animation anim_out = AnimationUtils.loadAnimation(c, android.R.anim.fade_out);
        final Animation anim_in  = AnimationUtils.loadAnimation(c, android.R.anim.fade_in);
        anim_out.setAnimationListener(new Animation.AnimationListener()
        {
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationRepeat(Animation animation) {}
            @Override public void onAnimationEnd(Animation animation)
            {
                v.setImageResource(new_image);
                anim_in.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override public void onAnimationStart(Animation animation) {}
                    @Override public void onAnimationRepeat(Animation animation) {}
                    @Override public void onAnimationEnd(Animation animation) {}
                });
                v.startAnimation(anim_in);
            }
        });
        v.startAnimation(anim_out);
    }

    /**
     * Releases both players and closes the shared socket, then clears the static device. Any
     * exception from the close is ignored.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        sound_attention.release();
        sound_unload.release();
        try
        {
            socket.close();
            device = null;
        }
        catch (Exception ex){

        }
    }

    /**
     * Back asks for confirmation instead of leaving at once.
     */
    @Override
    public void onBackPressed() {
        showExitPrompt();
    }

    /**
     * One 100 ms pulse, only while vibrate_feedback is on. It uses VibrationEffect on API 26 and
     * later and the older call before that.
     */
    private void vibrate_phone()
    {
        if(vibrate_feedback) {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(100);
            }
        }
    }

    /**
     * Plays the attention sound, sleeps 500 ms on the calling thread, then plays the unload sound,
     * all only when sound_feedback is on.
     */
    private void play_sound()
    {
        try
        {
            if(sound_feedback)
            {
                sound_attention.start();
                Thread.sleep(500);
                sound_unload.start();
            }
        }
        catch (Exception ex)
        {

        }
    }

    private void play_sound_attention()
    {
        try
        {
            if(sound_feedback)
            {
                sound_attention.start();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void play_sound_unload()
    {
        try
        {
            if(sound_feedback)
            {
                sound_unload.start();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Lives as long as the connection. It connects or reuses the socket, then reads forever, and
     * the read loop ends only through an exception.
     */
    private class ProgressListenTask extends AsyncTask<String, String, String> {

        private Handler handler = new Handler();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.show();


        }

        @Override
        protected String doInBackground(String... params) {
            try
            {
                // In test mode the published "TEST_MODE" passes through onProgressUpdate like a
                // reply line: it shows as a toast and closes the spinner. onPostExecute then
                // returns before offering reconnect.
                if(device == null)
                {
                    Thread.sleep(1000);
                    publishProgress("TEST_MODE");
                    return null;
                }

                // Connects with the first service UUID the device advertises. When a connected
                // socket already exists, this whole query sequence is skipped.
                if (socket == null || !socket.isConnected())
                {
                    ParcelUuid[] uuids = device.getUuids();
                    socket = device.createInsecureRfcommSocketToServiceRecord(uuids[0].getUuid());
                    socket.connect();

                    outputStream = socket.getOutputStream();
                    inStream = socket.getInputStream();

                    // Seven status queries go out, each as "/X\n" followed by an 80 ms pause,
                    // about 560 ms in all. Their replies arrive through the read loop below and
                    // set the initial state of the controls.
                    String message = "/LFR\n";
                    outputStream.write(message.getBytes(StandardCharsets.US_ASCII));
                    Thread.sleep(send_packet_delay);

                    message = "/LR\n";
                    outputStream.write(message.getBytes(StandardCharsets.US_ASCII));
                    Thread.sleep(send_packet_delay);

                    message = "/TgR\n";
                    outputStream.write(message.getBytes(StandardCharsets.US_ASCII));
                    Thread.sleep(send_packet_delay);

                    message = "/TR\n";
                    outputStream.write(message.getBytes(StandardCharsets.US_ASCII));
                    Thread.sleep(send_packet_delay);

                    message = "/DSR\n";
                    outputStream.write(message.getBytes(StandardCharsets.US_ASCII));
                    Thread.sleep(send_packet_delay);

                    message = "/CHGR\n";
                    outputStream.write(message.getBytes(StandardCharsets.US_ASCII));
                    Thread.sleep(send_packet_delay);

                    message = "/LGR\n";
                    outputStream.write(message.getBytes(StandardCharsets.US_ASCII));
                    Thread.sleep(send_packet_delay);
                }

                // Tells onProgressUpdate to close the spinner and report the connection.
                publishProgress("close_dialog");


                // Reads 200-byte chunks and appends them until the text ends with a newline, so
                // one published string can hold several lines, which onProgressUpdate splits. A
                // read error, or a -1 that makes the String constructor throw, ends the loop.
                while (true)
                {
                    String received = "";
                    do
                    {
                        byte[] buffer = new byte[200];
                        int bytes = inStream.read(buffer);
                        received += new String(buffer, 0, bytes, StandardCharsets.US_ASCII);
                    }
                    while (!received.endsWith("\n"));

                    publishProgress(received);
                }

            }
            catch (Exception ex){
                // Closes the socket so the YES choice in the reconnect dialog opens a fresh one.
                Log.e("error", ex.getMessage());
                try {
                    socket.close();
                }
                catch(IOException closeException) { }
            }
            return null;
        }

        /**
         * Runs once the read loop has ended. It closes the spinner and, unless the activity is
         * already finishing, offers to reconnect.
         */
        protected void onPostExecute(String result) {
            try
            {
                pd.dismiss();
                if(device == null){
                    return;
                }
                if (!isFinishing())
                {
                    builder_reconnect.create().show();
                    Toast.makeText(getApplicationContext(), "Device disconnected!", Toast.LENGTH_SHORT).show();
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        @Override
        protected void onProgressUpdate(final String... values) {
            super.onProgressUpdate(values);

            try
            {

                // The connect marker is handled alone; every other value is parsed as device
                // lines.
                if(values[0].equals("close_dialog"))
                {
                    pd.dismiss();
                    Toast.makeText(getApplicationContext(), "Successfully connected", Toast.LENGTH_SHORT).show();
                    return;
                }

                String recv = values[0];
                Log.i("_TAG_Receive_input", recv);
                String[] items = recv.split("\n");

                boolean dismiss_dialog = false;
                for (String s : items) {

                    // Removes every "/", so "/L=40" becomes "L=40". The branches below are tried
                    // in order and the first match wins.
                    String rec_input = s.replace("/", "");

                    // play-time and sound notifications leave the progress dialog open
                    if (!rec_input.startsWith("TPlay=") && !rec_input.startsWith("ST") && !rec_input.startsWith("ET"))
                    {
                        dismiss_dialog = true;
                    }

                    if (rec_input.equals("LFO")) {

                        // The guard avoids calling setChecked when the right button is already on;
                        // when it does change, the radio listener runs and vibrates and sends.
                        if (radioGroup.getCheckedRadioButtonId() != R.id.radio_old) {
                            ((RadioButton) findViewById(R.id.radio_old)).setChecked(true);

                        }

                    } else if (rec_input.equals("LFN")) {
                        if (radioGroup.getCheckedRadioButtonId() != R.id.radio_new) {
                            ((RadioButton) findViewById(R.id.radio_new)).setChecked(true);

                        }
                    }
                    else if(rec_input.startsWith("TPlay="))
                    {
                        rec_input = rec_input.replace("TPlay=", "");
                        // A four-character value with a leading zero loses it: "TPlay=08.5" shows
                        // "8.5". The same text is looked up in the in-play list, where indexOf
                        // gives -1 when absent.
                        if (rec_input.startsWith("0") && rec_input.length() == 4)
                        {
                            rec_input = rec_input.replaceFirst("0", "");
                        }
                        textView_current_time.setText(rec_input);
                        if(lvItems_show_current_time_series.getVisibility() == View.VISIBLE)
                        {
                            int index = items_currentSeries_inPlay.indexOf(rec_input);
                            lvItems_show_current_time_series.setSelection(index);
                        }
                    }
                    else if (rec_input.startsWith("g="))
                    {
                        rec_input = rec_input.replace("g=", "");
                        // Parsed as a double and truncated, so "g=3.7" sets the gap bar to 3.
                        double val = Double.valueOf(rec_input);
                        seekBar_gap.setProgress((int) val);
                    }
                    else if (rec_input.startsWith("L="))
                    {
                        rec_input = rec_input.replace("L=", "");
                        // Must be a plain integer; a value that does not parse throws, which skips
                        // the rest of this chunk.
                        int val = Integer.parseInt(rec_input);

                        seekBar_led.setProgress(val);
                    }
                    else if (rec_input.startsWith("ST"))
                    {
                        // Sound notices play without closing the spinner.
                        play_sound_attention();
                    }
                    else if (rec_input.startsWith("ET"))
                    {
                        play_sound_unload();
                    }
                    else if (rec_input.startsWith("LG:"))
                    {
                        if(rec_input.equals("LG:ON"))
                        {
                            if(!checkBox_gap_light_control.isChecked())
                                checkBox_gap_light_control.setChecked(true);
                        }
                        else if(rec_input.equals("LG:OFF"))
                        {
                            if(checkBox_gap_light_control.isChecked())
                                checkBox_gap_light_control.setChecked(false);
                        }
                    }
                    else if (rec_input.startsWith("D_"))
                    {
                        if(rec_input.equals("D_on"))
                        {
                            if(!checkBox_display_control.isChecked())
                                checkBox_display_control.setChecked(true);
                        }
                        else if(rec_input.equals("D_off"))
                        {
                            if(checkBox_display_control.isChecked())
                                checkBox_display_control.setChecked(false);
                        }
                    }
                    else if (rec_input.contains(":T="))
                    {
                        // Takes the text between the first and second colon, so "X:T=08.5,T=6.0"
                        // gives entries "8.5" and "6.0". The memory-load branch also drops ".0"
                        // and stores "6", while the in-play branch keeps "6.0" so it matches TPlay
                        // values.
                        String time_series = rec_input.split(":")[1];

                        if(last_request.equals("TM1R") || last_request.equals("TM2R") ||
                            last_request.equals("TM3R") || last_request.equals("TM4R"))
                        {
                            items_currentSeries.clear();
                            String[] items2 = time_series.split(",");
                            for (String i : items2) {
                                String item = i.replace("T=", "");
                                if (item.startsWith("0") && item.length() == 4) {
                                    item = item.replaceFirst("0", "");
                                }
                                items_currentSeries.add(item.replace(".0", ""));
                            }
                            aItems_currentSeries.notifyDataSetChanged();
                            // "TM2R" becomes "2" for the toast, and last_request is cleared so
                            // later series reports go to the in-play list.
                            Toast.makeText(MainControlDeviceActivity.this, "Memory " + last_request.replace("TM", "").replace("R", "") + " loaded successfully", Toast.LENGTH_SHORT).show();
                            last_request = "";
                        }
                        else
                        {
                            items_currentSeries_inPlay.clear();
                            String[] items2 = time_series.split(",");
                            for (String i : items2) {
                                String item = i.replace("T=", "");
                                if (item.startsWith("0") && item.length() == 4) {
                                    item = item.replaceFirst("0", "");
                                }
                                items_currentSeries_inPlay.add(item);
                            }
                            aItems_currentSeries_inPlay.notifyDataSetChanged();
                            lvItems_show_current_time_series.setVisibility(View.VISIBLE);
                        }
                    }
                    else if (rec_input.startsWith("T="))
                    {
                        // A single-time play report hides the in-play series list.
                        lvItems_show_current_time_series.setVisibility(View.GONE);
                    }
                    else if (rec_input.startsWith("CHG="))
                    {
                        // Spaces are removed before parsing, so "CHG= 87" shows 87.
                        rec_input = rec_input.replace("CHG=", "");
                        rec_input = rec_input.replace(" ", "");

                        int val = Integer.parseInt(rec_input);
                        textView_battery_percent.setText(String.valueOf(val));
                    }
                    else if (rec_input.equals("Start"))
                    {
                        // The visible button always offers the opposite action to the reported
                        // state.
                        button_stop_running.setVisibility(View.VISIBLE);
                        button_restart_running.setVisibility(View.GONE);
                        Toast.makeText(MainControlDeviceActivity.this, "Device started successfully!", Toast.LENGTH_SHORT).show();
                    }
                    else if (rec_input.equals("Stop"))
                    {
                        button_stop_running.setVisibility(View.GONE);
                        button_restart_running.setVisibility(View.VISIBLE);
                        Toast.makeText(MainControlDeviceActivity.this, "Device stopped successfully!", Toast.LENGTH_SHORT).show();
                    }
                    else if (rec_input.equals("TM1S") || rec_input.equals("TM2S") || rec_input.equals("TM3S") || rec_input.equals("TM4S"))
                    {
                        Toast.makeText(MainControlDeviceActivity.this, "Series saved on memory " + rec_input.replace("TM", "").replace("S", "") + " successfully", Toast.LENGTH_SHORT).show();
                    }
                    else if (rec_input.startsWith("RESET"))
                    {
                        Toast.makeText(MainControlDeviceActivity.this, "Device successfully reset to factory settings", Toast.LENGTH_SHORT).show();
                    }

                    else
                    {
                        // Any line no branch matched is shown as a toast.
                        Toast.makeText(getApplicationContext(), rec_input, Toast.LENGTH_SHORT).show();
                    }
                }

                // For example a chunk "/TPlay=08.5\n/L=40\n" closes the spinner because of the
                // "L=40" line, while a chunk with only TPlay, ST or ET lines leaves it open.
                if(dismiss_dialog)
                {
                    pd.dismiss();
                }
            }
            catch (Exception ex)
            {
                Log.e("_TAG", ex.getLocalizedMessage());
            }
        }

    }

    /**
     * Writes one batch of commands. It opens the spinner, waits for the batch started before it,
     * and releases the next batch when done.
     */
    private class ProgressSendTask extends AsyncTask<String, String, String> {

        private Handler handler = new Handler();
        /**
         * Latches of the batch started just before this one and of this batch, both taken in
         * onPreExecute.
         */
        private CountDownLatch previous_send, this_send;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.show();
            // Runs on the UI thread, so batches queue in the order they were started.
            previous_send = last_send;
            this_send = last_send = new CountDownLatch(1);

        }

        @Override
        protected String doInBackground(String... commands) {
            try
            {
                if(device == null)
                {
                    Thread.sleep(500);
                    publishProgress("TEST_MODE");
                    return null;
                }

                // Index 0 of commands is never sent, so every caller passes "1" first as a filler.
                // Each later argument goes out as "/" + arg + "\n" in US-ASCII, with
                // send_packet_delay (80 ms) between them. For example, ("1", "TSS", "T=2.5")
                // writes "/TSS\n" and then "/T=2.5\n", and takes about 160 ms.
                // Sends run side by side on the pool, so each batch waits until the one started
                // before it is out.
                previous_send.await();
                for (int i = 1; i < commands.length; i++)
                {
                    String s = "/" + commands[i] + "\n";
                    Log.i("info", "send:" + s);
                    outputStream.write(s.getBytes(StandardCharsets.US_ASCII));
                    Thread.sleep(send_packet_delay);
                }
            }
            catch (Exception ex){
                Log.e("error", ex.getMessage());
                try {
                    socket.close();
                }
                catch(IOException closeException) { }
            }
            finally {
                // Counts down on every path, including the test-mode return and a failed write, so
                // later batches are never left waiting.
                this_send.countDown();
            }
            return null;
        }

        /**
         * With a device attached, the spinner waits for a reply line to close it in the listen
         * task; only test mode closes it here.
         */
        protected void onPostExecute(String result) {

            if(device == null){
                pd.dismiss();
            }

        }

        @Override
        protected void onProgressUpdate(final String... values) {
            super.onProgressUpdate(values);

        }

    }


}
