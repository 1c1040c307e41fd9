/*
 * Stand-in for Corona's CoronaActivity (the Corona runtime is not here): a plain Activity that
 * becomes the current one when created, with its runtime, which exits when the activity is
 * destroyed.
 */
package com.ansca.corona;

import android.app.Activity;
import android.os.Bundle;

public class CoronaActivity extends Activity {
    private CoronaRuntime runtime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        runtime = new CoronaRuntime();
        CoronaEnvironment.setCoronaActivity(this);
    }

    @Override
    protected void onDestroy() {
        runtime.exit();
        if (CoronaEnvironment.getCoronaActivity() == this)
            CoronaEnvironment.setCoronaActivity(null);
        super.onDestroy();
    }

    /** For the start and tests, which play the runtime's loading of the plug-in into its Lua state. */
    public CoronaRuntime getRuntime() {
        return runtime;
    }
}
