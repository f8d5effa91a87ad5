/*
 * Builds a repeating, amplitude-controlled vibration waveform for an alarm sound, and reports
 * whether the device can vibrate at all. getVibrationEffect turns the sound URI into a pattern
 * title through getAlarmVibrationTitle. It then either returns a waveform already cached under
 * that title or parses one from the config_vibration_patterns string array and caches it. The
 * static cache is shared by every caller for the life of the process.
 */
package com.sonyericsson.alarm.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.sonyericsson.organizer.R;

import java.util.HashMap;

/**
 * Utility methods to customize vibrations.
 */
public class VibeUtils {
    /**
     * Parsed waveforms keyed by pattern title, so a later call whose title is already stored skips
     * reading and parsing the config.
     */
    private static final HashMap<String, VibrationEffect> sVibrationEffects = new HashMap<>();
    private static final String GENERIC_ALARM_TITLE = "Generic";
    private static final String DEFAULT_ALARM_TITLE = "Default";
    private static final String DEFAULT_ALARM_PATH = "/system/alarm_alert";

    /**
     * Only the exact encoded path "/system/alarm_alert" maps to the Default title; every other
     * path maps to Generic.
     */
    private static String getAlarmVibrationTitle(@NonNull Uri uri) {
		String alarmTitle = "";
        /* Match uri string to special alarm sound */
        switch (uri.getEncodedPath()) {
            case DEFAULT_ALARM_PATH:
                alarmTitle = DEFAULT_ALARM_TITLE;
                break;
            default:
                alarmTitle = GENERIC_ALARM_TITLE;
                break;
        }
        return alarmTitle;
    }

    /**
     * Returns null below API 26, when the vibrator lacks amplitude control, or when the URI is
     * null, so callers must handle a null effect.
     */
    public static VibrationEffect getVibrationEffect(Context context, Vibrator vibrator, Uri alarmSoundUriPath) {
        // Vibration effects are supported from Android OS >= 26
        VibrationEffect vibrationEffect = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (vibrator.hasAmplitudeControl()) {
                if (alarmSoundUriPath != null) {
                    String descriptiveAlarmSoundTitle = getAlarmVibrationTitle(
							alarmSoundUriPath);
                    if (sVibrationEffects.containsKey(descriptiveAlarmSoundTitle)) {
                        vibrationEffect = sVibrationEffects.get(descriptiveAlarmSoundTitle);
                    } else {
                        // Starting from the cached Default effect means that when no waveform is
                        // built below (empty config, empty or unequal lists), the result falls
                        // back to it, or to null if nothing is cached yet.
                        vibrationEffect = sVibrationEffects.get(DEFAULT_ALARM_TITLE);

						String[] vibrationPatternsConfig = context.getResources()
								.getStringArray(R.array.config_vibration_patterns);

						if (vibrationPatternsConfig.length != 0) {
							// The first entry supplies the pattern used when no entry's title
							// matches.
							String firstConfigPattern = vibrationPatternsConfig[0];

							String[] alarmTitleTimingsAmplitudes = firstConfigPattern.split(":");

							// Each entry must have the form "title:timings:amplitudes"; any other
							// number of colon-separated parts throws IllegalArgumentException.
							if (alarmTitleTimingsAmplitudes.length != 3) {
								throw new IllegalArgumentException(
										"Improper format of generic vibration pattern!");
							}

							String alarmTitle = alarmTitleTimingsAmplitudes[0];
							String timingsString = alarmTitleTimingsAmplitudes[1];
							String amplitudesString = alarmTitleTimingsAmplitudes[2];

							// There is no break, so when several entries share the title, the last
							// one wins.
							for (String vibrationPatternConfig : vibrationPatternsConfig) {
								String[] alarmTitleTimingsAmplitudesConf = vibrationPatternConfig.split(":");

								if (alarmTitleTimingsAmplitudesConf.length != 3) {
									throw new IllegalArgumentException(
											"Improper format of vibration pattern!");
								}

								if (TextUtils.equals(alarmTitleTimingsAmplitudesConf[0],
										descriptiveAlarmSoundTitle)) {
									alarmTitle = alarmTitleTimingsAmplitudesConf[0];
									timingsString = alarmTitleTimingsAmplitudesConf[1];
									amplitudesString = alarmTitleTimingsAmplitudesConf[2];
								}
							}

							// For a generic pattern, keep the cached default effect if there is one;
							// otherwise create the vibration effect for the matched pattern
							if (vibrationEffect == null || !GENERIC_ALARM_TITLE.equals(alarmTitle)) {
								// Init VibrationEffect if there is a vibration
								if (!TextUtils.isEmpty(timingsString) && !TextUtils.isEmpty(amplitudesString)) {
									String[] timingsArray = timingsString.split(",");
									String[] amplitudesArray = amplitudesString.split(",");

									// Timings and amplitudes pair by index, e.g. "0,400" with
									// "0,255"; lists of unequal length build nothing.
									if (timingsArray.length == amplitudesArray.length && timingsArray.length > 0
											&& amplitudesArray.length > 0) {
										long[] timings = new long[timingsArray.length];
										int[] amplitudes = new int[amplitudesArray.length];

										// A non-numeric value, such as a space after a comma,
										// throws NumberFormatException.
										for (int i = 0; i < timingsArray.length; i++) {
											timings[i] = Long.parseLong(
													timingsArray[i]);
											amplitudes[i] = Integer.parseInt(
													amplitudesArray[i]);
										}
										// With repeat index 1, the waveform plays once and then
										// loops from its second step until cancelled.
										vibrationEffect = VibrationEffect.createWaveform(
												timings, amplitudes, 1);
										// If no entry matched, the key is the first entry's title
										// rather than the sound's, so that sound keeps missing the
										// cache.
										sVibrationEffects.put(alarmTitle, vibrationEffect);
									}
								}
							}
						}
                    }
                }
            }
        }
        return vibrationEffect;
    }

    public static boolean isVibrationSupported(Context context){
        Vibrator vibrator = (Vibrator) context.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        // A missing vibrator service and hardware without a vibrator both give false.
        return vibrator != null && vibrator.hasVibrator();
    }
}
