package com.sonyericsson.analytics;

import android.text.TextUtils;
import android.util.Log;

import com.sonyericsson.alarm.Alarm;
import com.sonyericsson.idd.api.Idd;
import com.sonyericsson.organizer.Organizer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper class for reporting analytics data to the IDD service.
 */
public class IddReporter {
    /**
     * String identifier containing the method name of the IDD addAppData() method.
     */
    public static final String IDD_METHOD = "addAppDataJSON";

    /**
     * String version identifier for the IDD method expected by the organizer app.
     */
    public static final String VERSION_NAME = "IddOrganizer1";

    /**
     * int version number for the IDD method expected by the organizer app.
     */
    public static final int VERSION = 1;

    private static final String NO_IDD_LOG = "No IDD class/method.";

    /**
     * Only static members, so no instances are created.
     */
    private IddReporter() {
    }

    /**
     * Checks if the IDD service exists and is available to be called properly.
     *
     * @return true if and only if the IDD service is fully available, false otherwise.
     */
    public static boolean isProbeAvailable() {
        try {
            // The lookup goes through reflection. If the class is absent at runtime, the Idd
            // reference throws NoClassDefFoundError, which the catch turns into false.
            Class<?> idd = Class.forName(Idd.class.getName());
            // This signature must match the Idd.addAppDataJSON calls below, (String, String, int,
            // JSONObject). Otherwise the check and the calls drift apart.
            idd.getMethod(IDD_METHOD, String.class, String.class, int.class, JSONObject.class);
        } catch (NoClassDefFoundError | ClassNotFoundException | NoSuchMethodException e) {
            Log.e(NO_IDD_LOG, e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Wrapping the analytics reporting on alarm creation to take away all the format details.
     *
     * @param alarm The alarm that was created.
     * @param noOfAlarms The number of alarms to report.
     */
    public static void reportCreateAlarm(Alarm alarm, int noOfAlarms) {
        // The reflection check runs on every report. When it fails, nothing is built or sent.
        if (isProbeAvailable()) {
            try {
                JSONObject json = AlarmData.createAlarmInfo(alarm, noOfAlarms).createJson();
                Idd.addAppDataJSON(Organizer.class.getName(), VERSION_NAME, VERSION, json);
            } catch (NoClassDefFoundError e) {
                Log.e(NO_IDD_LOG, e.getMessage());
            }
        }
    }

    /**
     * Wrapping the analytics reporting on alarm snooze to take away all the format details.
     *
     * @param alarm The alarm being snoozed.
     */
    public static void reportSnoozeAlarm(Alarm alarm) {
        if (isProbeAvailable()) {
            try {
                JSONObject json = AlarmData.snoozeAlarmInfo(alarm).createJson();
                Idd.addAppDataJSON(Organizer.class.getName(), VERSION_NAME, VERSION, json);
            } catch (NoClassDefFoundError e) {
                Log.e(NO_IDD_LOG, e.getMessage());
            }
        }
    }

    /**
     * The keys in the JSON file to be reported to the IDD service.
     */
    enum IddAlarmKeys {
        TYPE("type"),
        VERSION("version"),
        HOURS("hours"),
        MINUTES("minutes"),
        RECURRENCE("recurrence"),
        NUMBER_OF_ALARMS("number_of_alarms");

        /**
         * String containing the JSON name of the field being reported.
         */
        public final String keyName;

        private IddAlarmKeys(String keyName) {
            this.keyName = keyName;
        }
    }

    /**
     * Wrapping the alarm JSON creation to abstract all the contents and data preparation.
     */
    static class AlarmData {
        /**
         * String constant for reporting an alarm was created.
         */
        public static final String CREATE_ALARM = "createAlarm";

        /**
         * String constant for reporting an alarm was snoozed.
         */
        public static final String SNOOZE_ALARM = "snoozeAlarm";

        private static final int VOID_VALUE = -1;
        /**
         * There is one array slot per key, indexed by enum ordinal. Reordering IddAlarmKeys
         * reorders the slots. A new key stays null, and is omitted from the JSON, until
         * instanceAlarmInfo fills it.
         */
        private static final int DATA_COUNT = IddAlarmKeys.values().length;
        private static final String JSON_PUT_LOG = "JSON.put() failed!";

        private String[] alarmData;

        private AlarmData(String[] alarmData) {
            this.alarmData = alarmData;
        }

        /**
         * Factory method to generate an AlarmData instance.
         *
         * @param alarm The alarm that was created.
         * @param noOfAlarms The number of alarms to report.
         *
         * @return an AlarmData instance with data for all valid fields given from parameters.
         */
        public static AlarmData createAlarmInfo(Alarm alarm, int noOfAlarms) {
            // The alarm's day-of-week mask is reported as the recurrence.
            return instanceAlarmInfo(CREATE_ALARM, alarm.getDaysOfWeekMask(), noOfAlarms, alarm);
        }

        /**
         * Factory method to generate an AlarmData instance.
         *
         * @param event The event type to be reported, CREATE_ALARM or SNOOZE_ALARM.
         * @param recurrence day mask of all days the alarm covers.
         * @param noOfActiveAlarms number of alarms to report.
         * @param alarm alarm being operated on.
         *
         * @return an AlarmData instance with data for all valid fields given from parameters.
         */
        public static AlarmData instanceAlarmInfo(String event, int recurrence,
                int noOfActiveAlarms, Alarm alarm) {
            String[] alarmData = new String[DATA_COUNT];
            alarmData[IddAlarmKeys.TYPE.ordinal()] = event;
            // The JSON version is the literal "1", kept apart from the int VERSION passed to Idd.
            alarmData[IddAlarmKeys.VERSION.ordinal()] = "1";
            alarmData[IddAlarmKeys.HOURS.ordinal()] = "" + alarm.hour;
            alarmData[IddAlarmKeys.MINUTES.ordinal()] = "" + alarm.minutes;
            alarmData[IddAlarmKeys.RECURRENCE.ordinal()] =
                    recurrence > VOID_VALUE ? "" + recurrence : "";
            alarmData[IddAlarmKeys.NUMBER_OF_ALARMS.ordinal()] =
                    noOfActiveAlarms > VOID_VALUE ? "" + noOfActiveAlarms : "";
            return new AlarmData(alarmData);
        }

        /**
         * Factory method to generate an AlarmData instance.
         *
         * @param alarm The alarm that was snoozed.
         *
         * @return an AlarmData instance with data for all valid fields given from parameters.
         */
        public static AlarmData snoozeAlarmInfo(Alarm alarm) {
            return instanceAlarmInfo(SNOOZE_ALARM, VOID_VALUE, VOID_VALUE, alarm);
        }

        /**
         * Creates a JSONObject instance using all the provided data fields.
         *
         * @return a JSON object containing all fields provided by this AlarmData instance.
         */
        public JSONObject createJson() {
            JSONObject json = new JSONObject();
            IddAlarmKeys[] keys = IddAlarmKeys.values();
            for (int i = 0; i < keys.length; ++i) {
                try {
                    // Null or empty slots are skipped. A failing put is logged, and the remaining
                    // keys are still added.
                    if (!TextUtils.isEmpty(alarmData[i])) {
                        json.put(keys[i].keyName, alarmData[i]);
                    }
                } catch (JSONException e) {
                    Log.e(JSON_PUT_LOG, e.getMessage());
                }
            }
            return json;
        }
    }
}
