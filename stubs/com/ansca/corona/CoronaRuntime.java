/*
 * Stand-in for Corona's CoronaRuntime (the Corona runtime and its Lua VM are not here): the Lua
 * state of one CoronaActivity; when the activity goes, it tells the runtime listeners onExiting.
 */
package com.ansca.corona;

import com.naef.jnlua.LuaState;

public class CoronaRuntime {
    private final LuaState luaState = new LuaState();

    public LuaState getLuaState() {
        return luaState;
    }

    void exit() {
        for (CoronaRuntimeListener listener : CoronaEnvironment.listeners)
            listener.onExiting(this);
    }
}
