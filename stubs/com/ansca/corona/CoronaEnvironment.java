/*
 * Stand-in for Corona's CoronaEnvironment (the Corona runtime is not here): the runtime
 * listeners, the current CoronaActivity and the application context.
 */
package com.ansca.corona;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class CoronaEnvironment {
    static final List<CoronaRuntimeListener> listeners = new ArrayList<>();
    private static CoronaActivity coronaActivity;
    private static Context applicationContext;

    public static void addRuntimeListener(CoronaRuntimeListener listener) {
        listeners.add(listener);
    }

    public static CoronaActivity getCoronaActivity() {
        return coronaActivity;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    static void setCoronaActivity(CoronaActivity activity) {
        coronaActivity = activity;
        if (activity != null)
            applicationContext = activity.getApplicationContext();
    }
}
