/*
 * A service with no behaviour of its own; onBind returns null, so it can be started but not bound.
 */
package com.sonyericsson.alarm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The alert service that snooze and dismiss stop; the ringing itself is in {@link AlarmKlaxon}.
 */
public class AlarmAlert extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
