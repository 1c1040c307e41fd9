/*
 * Stand-in for Corona's CoronaLua helpers (the Corona runtime is not here): references to Lua
 * values kept in the registry, and the listener check.
 */
package com.ansca.corona;

import com.naef.jnlua.LuaState;

public class CoronaLua {
    public static final int REFNIL = -1;

    public static int newRef(LuaState L, int index) {
        L.pushValue(index);
        return L.ref(LuaState.REGISTRYINDEX);
    }

    public static void deleteRef(LuaState L, int ref) {
        L.unref(LuaState.REGISTRYINDEX, ref);
    }

    /** A function, or a table holding a function under eventName. */
    public static boolean isListener(LuaState L, int index, String eventName) {
        if (L.isFunction(index))
            return true;
        if (!L.isTable(index))
            return false;
        L.getField(index, eventName);
        boolean listener = L.isFunction(-1);
        L.pop(1);
        return listener;
    }
}
