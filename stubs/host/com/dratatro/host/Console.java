/*
 * Host-side piece, not part of the app: the console that starts the app under Robolectric and plays
 * the JavaScript side. It reads lines from standard input:
 *   Module.method [json arguments]   calls that @ReactMethod and prints what came back
 *   @wait <ms>                        runs the main looper for that long
 *   @broadcast <action> [json extras] sends a broadcast, as the system or a device would
 *   @notifications, @alarms, @feedback  list what the app posted, scheduled, vibrated and played
 *   @tap <id>                         the user taps a notification
 *   @battery <level> <scale> <status> <plugged>  the battery's new state (sticky broadcast)
 *   @photo <file>                     the camera takes a small JPEG photo into file
 *   @result <code> [uri]              the screen started for a result returns (-1 = RESULT_OK)
 *   @audio, @gps, @providers          plug audio devices in and out, send a GPS fix, turn location
 *                                     on or off (HostDevices)
 *   @bt <radio command>               plays the Bluetooth radio and devices (BluetoothRadio.command)
 * and prints every event emitted, every headless task started and each call's late answer. With no input it prints the
 * registered module names.
 */
package com.dratatro.host;

import android.content.Intent;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class Console {
    public static void main(String[] args) {
        org.junit.runner.Result result = new JUnitCore().run(Request.method(Console.class, "session"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        AppHost host = AppHost.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        boolean anyInput = false;
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            anyInput = true;
            System.out.println("> " + line);
            try {
                if (line.startsWith("@")) {
                    hostCommand(host, line);
                } else {
                    AppHost.Result result = host.call(line);
                    System.out.println(result);
                    if (!result.settled) pending.put(line, result);
                }
            } catch (Exception e) {
                System.out.println("error " + e);
            }
            printNews(host);
        }
        if (!anyInput) {
            System.out.println("modules: " + String.join(", ", host.moduleNames()));
        }
    }

    private static void hostCommand(AppHost host, String line) throws Exception {
        String[] parts = line.substring(1).split("\\s+", 3);
        switch (parts[0]) {
            case "wait":
                host.runFor(Long.parseLong(parts[1]));
                break;
            case "broadcast": {
                Intent intent = new Intent(parts[1]);
                if (parts.length > 2) {
                    JSONObject extras = new JSONObject(parts[2]);
                    for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        Object value = extras.get(key);
                        if (value instanceof Integer) intent.putExtra(key, (Integer) value);
                        else if (value instanceof Boolean) intent.putExtra(key, (Boolean) value);
                        else if (value instanceof Number) intent.putExtra(key, ((Number) value).doubleValue());
                        else intent.putExtra(key, value.toString());
                    }
                }
                host.app.sendBroadcast(intent);
                host.runFor(100);
                break;
            }
            case "notifications":
                System.out.println(HostSystem.notifications(host.app));
                break;
            case "alarms":
                System.out.println(HostSystem.alarms(host.app));
                break;
            case "battery": {
                String[] state = line.substring(1).split("\\s+");
                HostSystem.battery(host.app, Integer.parseInt(state[1]), Integer.parseInt(state[2]),
                        Integer.parseInt(state[3]), Integer.parseInt(state[4]));
                host.runFor(100);
                break;
            }
            case "result":
                HostSystem.result(host.activity(), Integer.parseInt(parts[1]), parts.length > 2 ? parts[2] : null);
                host.runFor(100);
                break;
            case "photo":
                HostSystem.photo(new java.io.File(parts[1]));
                break;
            case "tap":
                HostSystem.tap(host.app, Integer.parseInt(parts[1]));
                host.runFor(100);
                break;
            case "feedback":
                System.out.println(HostSystem.feedback(host.app));
                break;
            case "audio": // @audio plug|unplug {"type":7,"address":"..","name":"..","isSink":true}
                if (parts[1].equals("plug")) HostDevices.plugAudio(host.app, new JSONObject(parts[2]));
                else HostDevices.unplugAudio(host.app, new JSONObject(parts[2]));
                host.runFor(100);
                break;
            case "gps": { // @gps <lat> <lon> <accuracy m>
                String[] fix = line.substring(1).split("\\s+");
                HostDevices.gpsFix(host.app, Double.parseDouble(fix[1]), Double.parseDouble(fix[2]), Float.parseFloat(fix[3]));
                host.runFor(100);
                break;
            }
            case "providers": // @providers on|off
                HostDevices.locationProviders(host.app, parts[1].equals("on"));
                host.runFor(100);
                break;
            case "bt":
                BluetoothRadio.command(host, line.substring(3).trim().split("\\s+"));
                break;
            default:
                throw new IllegalArgumentException("unknown host command @" + parts[0]);
        }
    }

    /** Calls that had not settled when they were printed; each is printed once it settles. */
    private static final Map<String, AppHost.Result> pending = new LinkedHashMap<>();

    private static void printNews(AppHost host) {
        pending.entrySet().removeIf(call -> {
            if (call.getValue().settled) System.out.println("late " + call.getKey() + ": " + call.getValue());
            return call.getValue().settled;
        });
        for (HeadlessJsTaskConfig task : host.newTasks()) {
            System.out.println("task " + task.getTaskKey() + " " + AppHost.toJson(task.getData()));
        }
        for (ReactContext.Event event : host.newEvents()) {
            System.out.println("event " + event.name + " " + AppHost.toJson(event.data));
        }
    }
}
