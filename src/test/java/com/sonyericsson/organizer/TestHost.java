package com.sonyericsson.organizer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.sonyericsson.organizer.timer.TimerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part under Robolectric: a bound service hands over its binder.
 */
public final class TestHost {

    /** The binder holds its service weakly; the host keeps it. */
    private static TimerService sTimerService;

    private TestHost() { }

    /**
     * Closes a screen at the end of a test: the timer page listens to layouts, which must not
     * reach the next test.
     */
    public static void close(ActivityController<?> controller) {
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    public static TimerService bindTimerService() {
        Application app = RuntimeEnvironment.getApplication();
        sTimerService = Robolectric.buildService(TimerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TimerService.class), sTimerService.onBind(null));
        return sTimerService;
    }
}
