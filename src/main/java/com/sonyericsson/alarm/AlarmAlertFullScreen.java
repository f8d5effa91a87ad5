/*
 * Shows a ringing alarm as a full-screen activity above the lock screen, where the user can snooze
 * or dismiss it with a button, a slider or hardware keys. onCreate reads the Alarm parcel from the
 * intent and may finish at once when a shared preference marks this alarm as hidden. It then sets
 * window flags, registers a receiver for alarm and time broadcasts, and builds the views through
 * updateLayout. updateLayout runs again on every resume and cover-mode change, so it re-inflates
 * the layout and re-fetches every view and listener each time. Snooze and dismiss store the alarm
 * id under HIDE_FULLSCREEN; onResume reloads the alarm and restarts the klaxon service, or
 * finishes when the alarm is gone or belongs to another user.
 */
package com.sonyericsson.alarm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.sonyericsson.alarm.component.SlidingBar;
import com.sonyericsson.organizer.Organizer;
import com.sonyericsson.organizer.R;
import com.sonyericsson.organizer.worldclock.DateTimeUtils;
import com.velnenor.coversupport.CoverModeHandler;
import com.velnenor.coversupport.OnCoverModeChangedListener;
import com.velnenor.ui.support.SystemUiVisibilityWrapper;

import java.util.Calendar;

/**
 * Alarm Clock alarm alert: pops visible indicator and plays alarm tone. This activity is the
 * full screen version which shows over the lock screen with the wallpaper as the background.
 */
public class AlarmAlertFullScreen extends Activity implements OnCoverModeChangedListener {

    /**
     * The alarm being shown, set from the intent in onCreate and replaced in onNewIntent. It stays
     * null only on the DISMISS_ALARM path, and onDestroy relies on that to know whether the
     * receiver was registered.
     */
    protected Alarm mAlarm;

    // Shared preferences key of the alarm whose next fullscreen alert is hidden
    public static final String HIDE_FULLSCREEN = "hide_fullscreen";

    // Intent.getBooleanExtra string constants
    protected static final String SCREEN_OFF = "screen_off";

    // Volume Button Behavior
    private int mVolumeBehavior;

    /**
     * Created in onCreate before the first updateLayout, which reads isCoverModeActive from it. It
     * runs only between onStart and onStop, and reports mode switches back through
     * onCoverModeChanged.
     */
    private CoverModeHandler mCoverModeHandler;

    /** Short time text view */
    private TextView mAlertTime;

    /** Short am/pm text view */
    private TextView mAlertAmPm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These preferences are read here only to check the HIDE_FULLSCREEN mark.
        final SharedPreferences prefs = getApplicationContext()
                .getSharedPreferences(AlarmClockFragment.PREFERENCES, MODE_PRIVATE);

        // Phones are locked to portrait, while tablets keep following the device orientation.
        if (!isDeviceTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Logging happens on every build type except "user".
        if(!Build.TYPE.equals("user")){
            Log.e("AlarmAlertFullScreen   call AlarmAlertFullScreen here");
        }
        super.onCreate(savedInstanceState);

        mAlarm = getIntent().getParcelableExtra(Alarms.ALARM_INTENT_EXTRA);

        String action = getIntent().getAction();
        // Without an alarm, a DISMISS_ALARM launch opens the main Organizer screen instead. Any
        // other action without the extra throws.
        if(mAlarm == null){
            if(Alarms.DISMISS_ALARM.equals(action)){
                Intent intent = new Intent(this, Organizer.class);
                startActivity(intent);
                finish();
            }else{
                throw new RuntimeException("You need to pass ALARM_INTENT_EXTRA object through intent");
            }
        }else{
            // Get the hidden fullscreen alarm if it exists (redundent with code in onResume, but
            // confirms FullScreen is not called when not needed)
            int hideScreenAlarm = prefs.getInt(HIDE_FULLSCREEN, -1);

            // Check if we should show this fullscreen alarm.
            if (hideScreenAlarm == mAlarm.id && mAlarm.status == Alarm.Status.ENABLED) {
                // Writing -1 consumes the mark, so each hideNextFullscreen call suppresses at most
                // one launch of that alarm. The mark is consumed only while the alarm is still
                // ENABLED.
                SharedPreferences.Editor ed = prefs.edit();
                ed.putInt(HIDE_FULLSCREEN, -1);
                ed.apply();
                finish();
            }

            // This value drives dispatchKeyEvent: 1 snoozes, 2 dismisses, and any other value only
            // swallows the key.
            mVolumeBehavior = mAlarm.keybehaviour;

            // The feature must be requested before any setContentView, which first happens in
            // updateLayout below.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            mCoverModeHandler = new CoverModeHandler(this, this, true);
            mCoverModeHandler.setBackground(1);

            final Window win = getWindow();
            // Lets the alert appear over the keyguard and dismiss it, whether or not the screen
            // flags below are added.
            win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                         WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

            final int windowFlags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                                    WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON |
                                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
            // When the launcher passes SCREEN_OFF as true, the screen is not woken or kept on. The
            // default of false applies all three flags.
            if (!getIntent().getBooleanExtra(SCREEN_OFF, false)) {
                win.addFlags(windowFlags);
            }

            // Listen for incoming Alarm interactions.
            final IntentFilter filter = new IntentFilter("com.sonyericsson.alarm.ALARM_SNOOZE");
            // The snooze and dismiss actions are listed here, but onReceive only finishes on
            // DISMISS_FULLSCREEN_ALERT. Every other action in this filter just refreshes the clock
            // text through setTime.
            filter.addAction(Alarms.ALARM_DISMISS_ACTION);
            // Listen for time set/change events so we can refresh the time.
            filter.addAction(Intent.ACTION_DATE_CHANGED);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            // TIME_TICK arrives each minute, which keeps the shown time current without a timer.
            filter.addAction(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            filter.addAction(Intent.ACTION_LOCALE_CHANGED);
            filter.addAction(Alarms.DISMISS_ALARM);
            filter.addAction(Alarms.SNOOZE_ALARM);
            filter.addAction(Alarms.DISMISS_FULLSCREEN_ALERT);
            // This is matched by unregisterReceiver in onDestroy under the same mAlarm != null
            // condition.
            registerReceiver(mReceiver, filter);

            updateLayout();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver exists only when an alarm was passed. Unregistering a receiver that was
        // never registered would throw IllegalArgumentException.
        if(mAlarm != null){
            unregisterReceiver(mReceiver);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onResume follows onNewIntent, and it reloads the alarm by this new id and rebuilds the
        // layout.
        mAlarm = intent.getParcelableExtra(Alarms.ALARM_INTENT_EXTRA);
    }

    @Override
    protected void onResume() {
        super.onResume();

        //Refresh the current alarm object
        Alarm alarm = Alarms.getAlarm(this, mAlarm.id);
        //If refreshing alarm object failed, or checking proper user failed we need to kill the activity and alarm service
        if (!(alarm == null || alarm.id < 1 || mAlarm.creationUserId != AlarmUtil.getCurrentUserID(this))) {
            // Rebuilds the views from mAlarm, so the label and the snoozed-since line reflect the
            // current clock time.
            updateLayout();
            // The refreshed copy gets its calculated time updated before it is handed to the
            // klaxon service.
            alarm.updateCalculatedTime();

            Context context = getApplicationContext();
            Intent alarmIntent = new Intent(context, AlarmAlert.class);
            Intent klaxonIntent = new Intent(context, AlarmKlaxon.class);

            alarmIntent.putExtra(Alarms.ALARM_INTENT_EXTRA, alarm);
            klaxonIntent.putExtra(Alarms.ALARM_INTENT_EXTRA, alarm);

            //Update the alarm klaxon instead
            startService(klaxonIntent);
        } else {
            // On the failure path, snooze is disabled and hidden so it cannot be pressed while the
            // activity is closing.
            ImageButton snooze = (ImageButton) findViewById(R.id.snooze);
            TextView snoozeText = (TextView) findViewById(R.id.snoozeText);
            snooze.setEnabled(false);
            snooze.setVisibility(View.INVISIBLE);
            snoozeText.setVisibility(View.INVISIBLE);
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Cover-mode tracking is active only while the activity is visible.
        mCoverModeHandler.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mCoverModeHandler.stop();
    }

    @Override
    public void onCoverModeChanged(boolean coverModeActive) {
        // Cover and normal modes inflate different layouts, so the whole view tree is rebuilt
        // rather than adjusted.
        updateLayout();
    }

    // Nothing happens when we press "back"
    @Override
    public void onBackPressed() {
    }

    /**
     * A missing tablet_mode resource is treated as phone UI rather than failing.
     */
    private boolean isDeviceTablet() {
        // Do some magic to tell if we use the tablet UI or phone UI
        boolean isTablet = false;
        try {
            isTablet = getResources().getBoolean(R.bool.tablet_mode);
        } catch (Resources.NotFoundException nfe) {
            isTablet = false;
        }
        return isTablet;
    }

    /**
     * Runs on the main thread for every action in the filter registered in onCreate.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(Alarms.DISMISS_FULLSCREEN_ALERT.equals(intent.getAction())){
                finish();
            } else{
                setTime();
            }
        }
    };

    // Dismiss the alarm.
    protected void dismiss() {
        // Marks the alarm first, so a fullscreen launch already queued for it finishes immediately
        // instead of showing again.
        hideNextFullscreen(mAlarm.id);
        Alarms.dismissAlarm(this, mAlarm);
        finish();
    }

    protected void snooze() {
        // Unlike dismiss, this does not call finish. The screen closes later through a
        // DISMISS_FULLSCREEN_ALERT broadcast or onResume.
        hideNextFullscreen(mAlarm.id);
        Alarms.snooze(this, mAlarm, mCoverModeHandler);
    }

    // Sets alarm label and alarm time.
    private void setAlarmInfo() {
        // Alarm label
        TextView tv = (TextView) findViewById(R.id.alertTitle);
        // A null label is treated as empty, which hides the title view below.
        String labelText = "";
        if (mAlarm.label != null) {
            labelText = mAlarm.label;
        }
        // Hide Alarm Label if empty
        tv.setText(labelText);
        // INVISIBLE rather than GONE keeps the title's space, so the layout does not shift.
        tv.setVisibility(TextUtils.isEmpty(labelText) ? View.INVISIBLE : View.VISIBLE);

        // Original alarm time
        tv = (TextView) findViewById(R.id.originalTime);

        // Compares the current hour and minute with the alarm's set time. For example, an alarm
        // set for 07:00 that rings again at 07:09 after a snooze fails the minute test (9 ≠ 0), so
        // the snoozed-since text is shown.
        Calendar alarmTime = Calendar.getInstance();
        alarmTime.setTimeInMillis(System.currentTimeMillis());

        //Check if current time equals original time
        if (alarmTime.get(Calendar.HOUR_OF_DAY) == mAlarm.hour &&
                alarmTime.get(Calendar.MINUTE) == mAlarm.minutes) {
            // Hide 'Snoozed since <x>' time when are at the original alarm time
            tv.setVisibility(View.INVISIBLE);
        } else {
            tv.setVisibility(View.VISIBLE);
            tv.setText(Alarms.getAlarmSnoozedText(getBaseContext(), R.string.snoozed_since_cap));
        }
        // setTime needs mAlertTime and mAlertAmPm, which updateLayout assigns before it calls this
        // method.
        setTime();
    }

    private void setCurrentDateLabel(View root) {
        TextView tv = (TextView) root.findViewById(R.id.alertDate);
        tv.setText(DateTimeUtils.getCompleteDateString());
    }

    private void setTime(){
        Calendar calendar = Calendar.getInstance();
        // Index 0 holds the time text and index 1 the AM/PM text.
        String[] timeStrAndAmPm = DateTimeUtils.getTimeString(getBaseContext(), calendar);
        mAlertTime.setText(timeStrAndAmPm[0]);
        mAlertAmPm.setText(timeStrAndAmPm[1]);
        // The AM/PM view is made visible only when it has text. It is never hidden here, so
        // otherwise it keeps whatever visibility the layout gives it.
        if (mAlertAmPm.getText().length() > 0) {
            mAlertAmPm.setVisibility(View.VISIBLE);
        }
    }

    /**
     * onCreate reads this id back to skip one fullscreen launch of the same alarm.
     */
    private void hideNextFullscreen(int id) {
        SharedPreferences prefs = getApplicationContext()
                .getSharedPreferences(AlarmClockFragment.PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt(HIDE_FULLSCREEN, id);
        ed.apply();
    }

    /**
     * The listed keys are always consumed by returning true, so they never change the volume, open
     * the camera or go back. The snooze or dismiss action fires only when the key is released,
     * since down is true for ACTION_UP.
     */
    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
        // If we are playing an alarm, use any number of keys to change state
        boolean down = event.getAction() == KeyEvent.ACTION_UP;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_FOCUS:
                // Unfortunately some of the keyguards and right-button assignments
                // will trigger the camera, so handle that too.
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_BACK:
                if (down) {
                    switch (mVolumeBehavior) {
                    case 1: // Volume Snooze
                        snooze();
                        break;
                    case 2: // Volume Dismiss
                        dismiss();
                        break;
                    default:
                        break;
                    }
                }
                return true;
            default:
                return super.dispatchKeyEvent(event);        
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Recomputes the snooze label size on every focus change, when the snooze button has a
        // laid-out width to measure against.
        calcAndSetSnoozeText();
    }

    /**
     * Shrinks the snooze label until it fits the button, and never enlarges it. For example, a 48
     * px text measuring 240 px against a 200 px limit gives 48*200/240 = 40 px. At density 2 that
     * becomes setTextSize(20), because setTextSize(float) takes scaled units rather than pixels.
     */
    private void calcAndSetSnoozeText() {
        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dpi = metrics.density;

        float textSizeScalefactor;
        TextView snoozeText;
        snoozeText = (TextView) findViewById(R.id.snoozeText);
        snoozeText.setText(getString(R.string.alarm_alert_snooze_text_short).toUpperCase());

        int sideMargin;
        if (mCoverModeHandler.isCoverModeActive()) {
            sideMargin = (int) getResources().getDimension(
                    R.dimen.smart_cover_alarm_alert_snooze_text_margin_sides);
        } else {
            sideMargin = (int) getResources().getDimension(R.dimen.alarm_alert_snooze_text_margin_sides);
        }
        // The usable width is the button width minus a side margin, and that margin comes from a
        // different dimension in cover mode.
        int snoozeMaxWidth = findViewById(R.id.snooze).getWidth() - sideMargin;
        float textSize = snoozeText.getTextSize();
        String shortSnoozeString = snoozeText.getText().toString();
        Paint textPaintSnooze = new Paint();
        textPaintSnooze.setTextSize(textSize);
        Rect bounds = new Rect();
        // The width is measured with a fresh Paint at the same size, so it ignores the view's
        // typeface.
        textPaintSnooze.getTextBounds(shortSnoozeString, 0, shortSnoozeString.length(), bounds);
        int snoozeBoundsWidth = bounds.width();
        if (snoozeBoundsWidth > snoozeMaxWidth) {
            textSizeScalefactor = textSize * snoozeMaxWidth / snoozeBoundsWidth;
            textSizeScalefactor = textSizeScalefactor / dpi;
            snoozeText.setTextSize(textSizeScalefactor);
        }
    }

    @SuppressLint("InflateParams")
    protected void updateLayout() {
        LayoutInflater inflater = LayoutInflater.from(this);

        boolean covermodeActive = mCoverModeHandler.isCoverModeActive();
        View v = null;

        View decorWindow = getWindow().getDecorView();

        if (covermodeActive) {
            // Cover mode gets a gradient background, and resource 0 clears the background in
            // normal mode.
            decorWindow.setBackgroundResource(R.drawable.gradient_transparent_top_bottom);
            v = inflater.inflate(R.layout.intelligent_cover_alarm_alert, null);
        } else {
            decorWindow.setBackgroundResource(0);
            v = inflater.inflate(R.layout.alarm_alert, null);
        }

        // Replacing the content view drops the old views, so every field and listener below has to
        // be fetched and set again.
        setContentView(v);

        final FrameLayout alertView = (FrameLayout) findViewById(R.id.alarm_alert_view);
        // alarm_alert_view may be absent from one of the two layouts. When it exists, its padding
        // comes from the cover window info.
        if (alertView != null) {
            final int padding = mCoverModeHandler.getWindowInfo().appPadding;
            alertView.setPadding(padding, padding, padding, padding);
        }

        mAlertTime = (TextView) findViewById(R.id.alert_time);
        mAlertAmPm = (TextView)findViewById(R.id.alert_ampm);

        // Hide navigation and use immersive mode
        SystemUiVisibilityWrapper suivWrapper = SystemUiVisibilityWrapper.newInstance(v);
        // Sticky immersive mode hides the navigation and status bars, and brings them back only
        // briefly on a swipe.
        suivWrapper.setVisibilityFlag(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, true)
                .setVisibilityFlag(View.SYSTEM_UI_FLAG_IMMERSIVE, true)
                .setVisibilityFlag(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, true)
                .setVisibilityFlag(
                        View.SYSTEM_UI_FLAG_FULLSCREEN, true).apply();

        // Dismiss the alarm when the slider is triggered
        SlidingBar dismiss = (SlidingBar) findViewById(R.id.dismissSlider);
        // Completing the slider is the normal way to dismiss the alarm.
        dismiss.setOnTriggerListenerButton(new SlidingBar.OnTriggerListener() {
            public void onTrigger() {
                dismiss();
            }
        });

        // With accessibility enabled, a single click on the slider also dismisses the alarm.
        if (Organizer.isAccessibilityEnabled()) {
            // Allow dismissing with a click when on Accessibility Mode
            dismiss.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        ImageButton snooze = (ImageButton) findViewById(R.id.snooze);
        // Focus goes to snooze, so a focused-key press activates snooze rather than dismiss.
        snooze.requestFocus();
        ((TextView) findViewById(R.id.snoozeText)).
                setText(getString(R.string.alarm_alert_snooze_text_short).toUpperCase());
        
        // Snooze the alarm on click
        snooze.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                snooze();
            }
        });

        // Populates dynamic fields
        setAlarmInfo();
        // The date comes from the freshly inflated root, because setContentView has just replaced
        // the views.
        setCurrentDateLabel(v);
    }
}
