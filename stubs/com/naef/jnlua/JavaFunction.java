/*
 * Stand-in for JNLua's JavaFunction (JNLua and its Lua VM are not here): a Java function that Lua
 * code can call; it reads its arguments from the Lua state, pushes its results and answers how many.
 */
package com.naef.jnlua;

public interface JavaFunction {
    int invoke(LuaState luaState);
}
