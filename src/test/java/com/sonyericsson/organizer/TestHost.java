package com.sonyericsson.organizer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.sonyericsson.organizer.timer.TimerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part under Robolectric: a bound service hands over its binder.
 */
public final class TestHost {

    /** The binder holds its service weakly; the host keeps it. */
    private static TimerService sTimerService;

    private TestHost() { }

    public static TimerService bindTimerService() {
        Application app = RuntimeEnvironment.getApplication();
        sTimerService = Robolectric.buildService(TimerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TimerService.class), sTimerService.onBind(null));
        return sTimerService;
    }
}
