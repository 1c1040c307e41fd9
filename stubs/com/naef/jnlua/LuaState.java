/*
 * Stand-in for JNLua's LuaState (JNLua and its Lua VM are not here): a plain Lua value stack.
 * Values are Java objects: nil is null, a boolean a Boolean, a number a Double, a string a String,
 * a function a JavaFunction, a table a Map. As in Lua's C API, a called function sees its
 * arguments from index 1, and -1 is the top. Globals and the registry (where references are kept)
 * are tables.
 */
package com.naef.jnlua;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class LuaState {
    public static final int REGISTRYINDEX = -10000;
    public static final int MULTRET = -1;

    private final List<Object> stack = new ArrayList<>();
    private final Map<Object, Object> registry = new HashMap<>();
    private final Map<Object, Object> globals = new HashMap<>();
    /** Where the frame of the running function starts: its index 1. */
    private int base = 0;

    private Object value(int index) {
        if (index == REGISTRYINDEX)
            return registry;
        int position = index > 0 ? base + index - 1 : stack.size() + index;
        return position >= base && position < stack.size() ? stack.get(position) : null;
    }

    private Object pop() {
        return stack.remove(stack.size() - 1);
    }

    public int getTop() {
        return stack.size() - base;
    }

    public void setTop(int index) {
        stack.subList(base + index, stack.size()).clear();
    }

    public void pop(int count) {
        setTop(getTop() - count);
    }

    public void pushValue(int index) {
        stack.add(value(index));
    }

    public void pushBoolean(boolean value) {
        stack.add(value);
    }

    /** Pushes a Java value as Lua sees it: numbers as numbers, the other types as they are. */
    public void pushJavaObject(Object value) {
        stack.add(value instanceof Number ? (Object) ((Number) value).doubleValue() : value);
    }

    public <T> T toJavaObject(int index, Class<T> type) {
        return type.cast(value(index));
    }

    public boolean isFunction(int index) {
        return value(index) instanceof JavaFunction;
    }

    public boolean isTable(int index) {
        return value(index) instanceof Map;
    }

    /** A string, or a number converted to one as Lua writes it; null for other values. */
    public String toString(int index) {
        Object value = value(index);
        if (value instanceof Double) {
            double number = (Double) value;
            return number == Math.rint(number) ? String.valueOf((long) number) : String.valueOf(number);
        }
        return value instanceof String ? (String) value : null;
    }

    private String typeName(int index) {
        Object value = value(index);
        return value == null ? "nil" : value instanceof Boolean ? "boolean" : value instanceof Double ? "number"
                : value instanceof String ? "string" : value instanceof Map ? "table" : "function";
    }

    /** A number, or a string that reads as one, as Lua converts it; otherwise a Lua error. */
    public double checkNumber(int index) {
        Object value = value(index);
        if (value instanceof Double)
            return (Double) value;
        try {
            if (value instanceof String)
                return Double.parseDouble(((String) value).trim());
        } catch (NumberFormatException e) {
        }
        throw new LuaRuntimeException("bad argument #" + index + " (number expected, got " + typeName(index) + ")");
    }

    public void getField(int index, String key) {
        stack.add(((Map<Object, Object>) value(index)).get(key));
    }

    /** Table length (Lua's #): the count of keys 1, 2, ... present. */
    public int length(int index) {
        Map<Object, Object> table = (Map<Object, Object>) value(index);
        int length = 0;
        while (table.containsKey(length + 1))
            length++;
        return length;
    }

    /** Pops the top value into the table at index under a free integer key, and answers the key. */
    public int ref(int index) {
        Map<Object, Object> table = (Map<Object, Object>) value(index);
        int reference = 1;
        while (table.containsKey(reference))
            reference++;
        table.put(reference, pop());
        return reference;
    }

    public void unref(int index, int reference) {
        ((Map<Object, Object>) value(index)).remove(reference);
    }

    /**
     * Makes the module table, holding the functions under their names, reachable from the globals
     * by its dotted name ("plugin.library" is plugin.library), and pushes it.
     */
    public void register(String moduleName, NamedJavaFunction[] functions) {
        Map<Object, Object> module = globals;
        for (String part : moduleName.split("\\."))
            module = (Map<Object, Object>) module.computeIfAbsent(part, key -> new HashMap<>());
        for (NamedJavaFunction function : functions)
            module.put(function.getName(), function);
        stack.add(module);
    }

    /**
     * Calls the function below the argCount arguments on the top; they are replaced by its results
     * (returnCount of them, nil-filled, or all for MULTRET). A Lua error leaves them removed too.
     */
    public void call(int argCount, int returnCount) {
        int function = stack.size() - argCount - 1, caller = base;
        List<Object> results = new ArrayList<>();
        base = function + 1;
        try {
            int count = ((JavaFunction) stack.get(function)).invoke(this);
            for (int i = count; i > 0; i--)
                results.add(value(-i));
        } finally {
            stack.subList(function, stack.size()).clear();
            base = caller;
        }
        if (returnCount != MULTRET) {
            while (results.size() < returnCount)
                results.add(null);
            results = results.subList(0, returnCount);
        }
        stack.addAll(results);
    }
}
