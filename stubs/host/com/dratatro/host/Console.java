/*
 * Host-side piece, not part of the app: the console that starts the app under Robolectric and plays
 * the JavaScript side. It reads lines from standard input:
 *   Module.method [json arguments]   calls that @ReactMethod and prints what came back
 *   @wait <ms>                        runs the main looper for that long
 *   @broadcast <action> [json extras] sends a broadcast, as the system or a device would
 * and prints every event emitted and every headless task started. With no input it prints the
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
                    System.out.println(host.call(line));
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
            default:
                throw new IllegalArgumentException("unknown host command @" + parts[0]);
        }
    }

    private static void printNews(AppHost host) {
        for (HeadlessJsTaskConfig task : host.newTasks()) {
            System.out.println("task " + task.getTaskKey() + " " + AppHost.toJson(task.getData()));
        }
        for (ReactContext.Event event : host.newEvents()) {
            System.out.println("event " + event.name + " " + AppHost.toJson(event.data));
        }
    }
}
