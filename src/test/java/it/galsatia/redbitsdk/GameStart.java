/*
 * Plays the native game's part against the real activity from a script. run reads the input file,
 * drops blank and '#' lines, and handles each remaining line in turn: it either sets the locale,
 * or makes sure the activity exists, dispatches the command through play, lets background work
 * settle and hands the activity to the observer's report. play handles the user and system
 * commands itself and passes every other word to call. call finds a public proxy method of that
 * name by reflection and turns the line's JSON into its parameters. The controller field is the
 * state the commands share: the first launch creates it and every later line reuses it.
 */
package it.galsatia.redbitsdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.appsflyer.AppsFlyerLib;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * The game's start: launches RedBitCocosActivity under Robolectric, with the server stand-in up,
 * and plays the native game's part. Each line of the input file (-Dinput, default
 * examples/game.txt) calls a proxy method by name, "method {json}" or "method [args...]", or plays
 * the user or the system: "locale ll_CC" (before launch), "launch" with {extras} or a uri,
 * "tap <text>", "result <code> [{extras}]", "permission grant|deny", "wait <seconds>",
 * "background <seconds>", "alarms", "network on|off", "conversion {data}". After each line it
 * prints what the app answered.
 * Run: mvn -q test -Dtest=GameStart -Dinput=examples/game.txt
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
    /**
     * Null until the first launch; run launches before any command other than locale or launch, so
     * play and activity() can use it without a null check.
     */
    private ActivityController<RedBitCocosActivity> controller;
    private final Observer observer = new Observer();

    @Test
    public void run() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("input", "examples/game.txt")));
        // Trimming first makes indented '#' lines count as comments too and keeps the command word
        // at the start of the line.
        lines.replaceAll(String::trim);
        lines.removeIf(line -> line.isEmpty() || line.startsWith("#"));
        for (String line : lines) {
            System.out.println("> " + line);
            // Splits at the first space only, so JSON containing spaces stays whole:
            // 'submitScoreReceiver {"score": "5"}' gives the command submitScoreReceiver and the
            // rest {"score": "5"}.
            String[] parts = line.split(" ", 2);
            String rest = parts.length > 1 ? parts[1].trim() : "";
            if (parts[0].equals("locale")) {
                // Needs the form ll_CC: 'it_IT' sets the default locale to language it and country
                // IT, and the resource qualifiers to it-rIT; a value with no underscore makes
                // locale[1] throw.
                String[] locale = rest.split("_");
                Locale.setDefault(new Locale(locale[0], locale[1]));
                RuntimeEnvironment.setQualifiers(locale[0] + "-r" + locale[1]);
                // Skips settle and report, so a locale line prints only its echo.
                continue;
            }
            // The launch command is left out here so that its own intent, not a plain ACTION_MAIN,
            // starts the activity.
            if (controller == null && !parts[0].equals("launch"))
                launch(new Intent(Intent.ACTION_MAIN));
            play(parts[0], rest);
            GameHarness.settle();
            observer.report(activity());
        }
    }

    private Activity activity() {
        return controller.get();
    }

    private void launch(Intent intent) throws Exception {
        // reset runs before the receiver is registered because it also clears the
        // LocalBroadcastManager instance; registering first would put the receiver on an instance
        // that reset then drops.
        GameHarness.reset();
        // Nothing in the app listens for pushes received; the start shows them.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Observer.print("push received", intent.getStringExtra("message"));
            }
        }, new IntentFilter(RBPushManager.RECEIVE_REMOTE_PUSH));
        // setup takes the activity through create, start and resume; the looper is idled by the
        // settle that run does after the line.
        controller = Robolectric.buildActivity(RedBitCocosActivity.class, intent).setup();
    }

    private void play(String command, String rest) throws Exception {
        switch (command) {
            case "launch":
                Intent intent = new Intent(Intent.ACTION_MAIN);
                // A JSON object becomes extras on the ACTION_MAIN intent, any other text is taken
                // as a URI for an ACTION_VIEW intent, and an empty rest keeps the plain main
                // intent.
                if (rest.startsWith("{"))
                    withExtras(intent, rest);
                else if (!rest.isEmpty())
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(rest));
                // A later launch reaches the running activity through newIntent rather than
                // building a second one.
                if (controller == null)
                    launch(intent);
                else
                    controller.newIntent(intent);
                return;
            case "tap":
                Observer.tap(rest);
                return;
            case "permission":
                // Answers the last permission request, so the app must have asked before this
                // line; otherwise request is null.
                ShadowActivity.PermissionsRequest request = shadowOf(activity()).getLastRequestedPermission();
                activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        new int[]{rest.equals("grant") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
                return;
            case "result":
                // The code is the Activity result constant: 'result -1 {"account_id":"p1"}'
                // returns RESULT_OK with that extra, while 'result 0' returns RESULT_CANCELED with
                // no data.
                String[] args = rest.split(" ", 2);
                Intent data = args.length > 1 ? withExtras(new Intent(), args[1]) : null;
                // Takes and removes the oldest activity started for result, so successive result
                // lines answer the starts in order.
                ShadowActivity.IntentForResult forResult = shadowOf(activity()).getNextStartedActivityForResult();
                shadowOf(activity()).receiveResult(forResult.intent, Integer.parseInt(args[0]), data);
                return;
            case "background":
                // Pausing first lets the app see the move to the background; idleFor advances the
                // main looper's clock by the given seconds and runs what falls due before resume.
                controller.pause();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(rest)));
                controller.resume();
                return;
            case "wait":
                // Unlike background, the time passes while the activity stays resumed.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(rest)));
                return;
            case "alarms":
                Observer.fireAlarms(activity());
                return;
            case "network":
                GameHarness.network(activity(), rest.equals("on"));
                // The broadcast goes out after the state change so that receivers read the new
                // status.
                activity().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                return;
            case "conversion":
                // TreeMap keeps the keys sorted; the values keep the types JSONObject parsed, so
                // numbers stay numbers.
                Map<String, Object> conversion = new TreeMap<>();
                JSONObject values = new JSONObject(rest);
                for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    conversion.put(key, values.get(key));
                }
                AppsFlyerLib.getInstance().getConversionListener().onConversionDataSuccess(conversion);
                return;
            default:
                call(command, rest);
        }
    }

    /**
     * Puts each value of the JSON object into the intent: an int as an int, any other as a string.
     */
    private static Intent withExtras(Intent intent, String json) throws Exception {
        // Example: {"level":3,"ok":true,"n":2.5} puts level as the int 3, and ok and n as the
        // strings "true" and "2.5".
        JSONObject extras = new JSONObject(json);
        for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = extras.get(key);
            if (value instanceof Integer)
                intent.putExtra(key, (int) value);
            else
                intent.putExtra(key, String.valueOf(value));
        }
        return intent;
    }

    /**
     * Calls the proxy's method as the native side does, each argument given in the type that the
     * method takes.
     */
    private void call(String name, String rest) throws Exception {
        RedBitFWProxy proxy = GameHarness.proxy();
        // getMethods lists public methods, inherited ones included; the first method with a
        // matching name is invoked and the loop returns, so overloads are not told apart.
        for (Method method : RedBitFWProxy.class.getMethods()) {
            if (!method.getName().equals(name))
                continue;
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            // The array is parsed only for the [args...] form, and args stays null otherwise, so a
            // method with any parameter other than JSONObject needs that form. Position i feeds
            // parameter i: [3,"a"] gives 3 and "a" to (int, String).
            JSONArray args = rest.startsWith("[") ? new JSONArray(rest) : null;
            for (int i = 0; i < types.length; i++) {
                // Every JSONObject parameter receives the whole rest, and an empty rest becomes
                // {}, so a bare 'loginGameNetworkReceiver' line passes an empty object.
                if (types[i] == JSONObject.class)
                    values[i] = new JSONObject(rest.isEmpty() ? "{}" : rest);
                else if (types[i] == String[].class) {
                    // A String[] parameter takes a nested array at its position: [["a","b"]] gives
                    // the array {a, b}.
                    String[] strings = new String[args.getJSONArray(i).length()];
                    for (int j = 0; j < strings.length; j++)
                        strings[j] = args.getJSONArray(i).getString(j);
                    values[i] = strings;
                }
                else if (types[i] == byte[].class)
                    values[i] = args.getString(i).getBytes(StandardCharsets.UTF_8);
                else if (types[i] == int.class)
                    values[i] = args.getInt(i);
                else if (types[i] == long.class)
                    values[i] = args.getLong(i);
                else if (types[i] == float.class)
                    values[i] = (float) args.getDouble(i);
                else if (types[i] == boolean.class)
                    values[i] = args.getBoolean(i);
                else
                    values[i] = args.getString(i);
            }
            // An exception thrown by the proxy method arrives wrapped in InvocationTargetException
            // and ends the run.
            Object result = method.invoke(proxy, values);
            // Only non-void methods print; the value goes through String.valueOf, so a null result
            // prints as null.
            if (method.getReturnType() != void.class)
                Observer.print("returns", String.valueOf(result));
            return;
        }
        // Reached when no public proxy method has that name; the line is reported and the run goes
        // on.
        Observer.print("unknown", name);
    }
}
