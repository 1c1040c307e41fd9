package plugin.library;

import android.os.Looper;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaRuntimeException;
import com.naef.jnlua.LuaState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import it.galsatia.redbitsdk.GameHarness;
import it.galsatia.redbitsdk.Observer;
import it.seltator.cookieclickers.redBitCoronaActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The plug-in's start: launches redBitCoronaActivity under Robolectric, with the server stand-in
 * up, loads the plug-in as Corona's require("plugin.library") does, then plays the Lua game's
 * part. Each line of the input file (-Dinput, default examples/plugin.txt) calls the library
 * function it names with its arguments (numbers, true/false, strings, and "listener": a Lua
 * function printing the events it gets), or lets "wait <seconds>" pass, fires the scheduled
 * "alarms", or "exit"s (the activity is destroyed, the runtime exits). After each line it prints
 * what the function returned and what the app has shown since.
 * Run: mvn -q test -Dtest=PluginStart -Dinput=examples/plugin.txt
 */
@RunWith(RobolectricTestRunner.class)
public class PluginStart {
    /** Launches the activity as the Corona app does, with the server stand-in serving examples/server. */
    static ActivityController<redBitCoronaActivity> launch() throws Exception {
        GameHarness.reset();
        ActivityController<redBitCoronaActivity> controller = Robolectric.buildActivity(redBitCoronaActivity.class).setup();
        GameHarness.idle();
        return controller;
    }

    /** require("plugin.library"): the loader gets the name as argument 1 and leaves the library at index 2. */
    static LuaState load(redBitCoronaActivity activity) {
        LuaState L = activity.getRuntime().getLuaState();
        L.pushJavaObject("plugin.library");
        new LuaLoader().invoke(L);
        return L;
    }

    /** Calls the library's function with the arguments, as Lua code does, and answers what it returned. */
    static List<Object> call(LuaState L, String name, Object... args) {
        int top = L.getTop();
        L.getField(2, name);
        for (Object arg : args)
            L.pushJavaObject(arg);
        L.call(args.length, LuaState.MULTRET);
        List<Object> results = new ArrayList<>();
        for (int i = top + 1; i <= L.getTop(); i++)
            results.add(L.toJavaObject(i, Object.class));
        L.setTop(top);
        return results;
    }

    @Test
    public void run() throws Exception {
        ActivityController<redBitCoronaActivity> controller = launch();
        Observer observer = new Observer();
        GameHarness.settle();
        observer.report(controller.get());
        LuaState L = load(controller.get());
        JavaFunction listener = lua -> {
            System.out.println("  listener got: " + lua.toJavaObject(1, Object.class));
            return 0;
        };
        for (String line : Files.readAllLines(Paths.get(System.getProperty("input", "examples/plugin.txt")))) {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty() || words[0].startsWith("#"))
                continue;
            System.out.println("> " + line.trim());
            if (words[0].equals("wait"))
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (Double.parseDouble(words[1]) * 1000)));
            else if (words[0].equals("alarms"))
                Observer.fireAlarms(controller.get());
            else if (words[0].equals("exit")) {
                controller.pause().stop().destroy();
                System.out.println("  references left in the registry: " + L.length(LuaState.REGISTRYINDEX));
            } else {
                Object[] args = new Object[words.length - 1];
                for (int i = 1; i < words.length; i++)
                    args[i - 1] = words[i].equals("listener") ? listener : words[i].matches("true|false") ? Boolean.valueOf(words[i])
                            : words[i].matches("-?[0-9.]+") ? (Object) Double.valueOf(words[i]) : words[i].replaceAll("^\"|\"$", "");
                try {
                    System.out.println("  returns: " + call(L, words[0], args));
                } catch (LuaRuntimeException e) {
                    System.out.println("  Lua error: " + e.getMessage());
                }
            }
            GameHarness.settle();
            observer.report(controller.get());
        }
    }
}
