/*
 * Stand-in for Corona's CoronaRuntimeListener (the Corona runtime is not here): what a plug-in is
 * told of the runtime's life.
 */
package com.ansca.corona;

public interface CoronaRuntimeListener {
    void onLoaded(CoronaRuntime runtime);

    void onStarted(CoronaRuntime runtime);

    void onSuspended(CoronaRuntime runtime);

    void onResumed(CoronaRuntime runtime);

    void onExiting(CoronaRuntime runtime);
}
