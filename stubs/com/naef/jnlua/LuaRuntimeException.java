/*
 * Stand-in for JNLua's LuaRuntimeException (JNLua is not here): a Lua error, such as a bad
 * argument, thrown to the Java code that called into Lua.
 */
package com.naef.jnlua;

public class LuaRuntimeException extends RuntimeException {
    public LuaRuntimeException(String message) {
        super(message);
    }
}
