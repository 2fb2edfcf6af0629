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
 *   @referrer <referrer>              the Play Store is installed and answers this install referrer
 *   @audio, @gps, @providers          plug audio devices in and out, send a GPS fix, turn location
 *                                     on or off (HostDevices)
 *   @bt <radio command>               plays the Bluetooth radio and devices (BluetoothRadio.command),
 *                                     Flic buttons too (@bt flic <address>, @bt flic-press <address> down|up)
 *   @restrict <json>                  sets the application restrictions, as device management would
 *   @client-cert <alias> <name>       imports a client key and certificate into AndroidKeyStore
 *   @mtls-server <port> [reject]      starts a loopback HTTPS server that needs a client certificate
 *   @fetch <url>                      a GET through React Native's HTTP client, then its WebSocket client
 *   @webview <host> <port>            a WebView page at host:port asks for a client certificate (HostWebView)
 * The app starts at the first line that needs it, so @restrict, @client-cert and @mtls-server can
 * come before its start. After each line it prints the activities the app started, every event
 * emitted, every headless task started and each call's late answer. With no input it prints the
 * registered module names.
 */
package com.dratatro.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.facebook.react.modules.websocket.WebSocketModule;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowRestrictionsManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Response;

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
        AppHost host = null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        boolean anyInput = false;
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            anyInput = true;
            System.out.println("> " + line);
            try {
                if (line.startsWith("@") && beforeStartCommand(line)) {
                    // Done without the app.
                } else {
                    if (host == null) host = AppHost.start();
                    if (line.startsWith("@")) {
                        hostCommand(host, line);
                    } else {
                        AppHost.Result result = host.call(line);
                        System.out.println(result);
                        if (!result.settled) pending.put(line, result);
                    }
                }
            } catch (Exception e) {
                System.out.println("error " + e);
            }
            if (host != null) printNews(host);
        }
        if (!anyInput) {
            host = AppHost.start();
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
            case "referrer":
                HostSystem.installReferrer(host.app, line.substring("@referrer".length()).trim());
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
            case "fetch": {
                OkHttpClient http = OkHttpClientProvider.getOkHttpClient();
                OkHttpClient socket = WebSocketModule.createClient();
                for (OkHttpClient client : new OkHttpClient[]{http, socket}) {
                    String name = client == http ? "http client" : "websocket client (ping " + client.pingIntervalMillis() + " ms)";
                    try (Response response = client.newCall(new okhttp3.Request.Builder().url(parts[1]).build()).execute()) {
                        System.out.println(name + ": " + response.code() + " " + response.body().string().trim());
                    } catch (IOException e) {
                        System.out.println(name + ": " + e);
                    }
                }
                break;
            }
            case "webview":
                System.out.println(HostWebView.clientCertRequest(host, parts[1], Integer.parseInt(parts[2])));
                break;
            case "walkiefleet": // @walkiefleet <port> {"accounts":{..},"groups":[..],"encrypt":0|1}
                WalkieFleetServer.start(Integer.parseInt(parts[1]), new JSONObject(parts.length > 2 ? parts[2] : "{}"));
                break;
            default:
                throw new IllegalArgumentException("unknown host command @" + parts[0]);
        }
    }

    private static final List<X509Certificate> clientCerts = new ArrayList<>();

    /** The host's commands that need no app, so they may come before its start. */
    private static boolean beforeStartCommand(String line) throws Exception {
        String[] parts = line.substring(1).split("\\s+", 3);
        switch (parts[0]) {
            case "restrict": {
                Bundle restrictions = new Bundle();
                JSONObject values = new JSONObject(line.substring(line.indexOf('{')));
                for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    Object value = values.get(key);
                    if (value instanceof Boolean) restrictions.putBoolean(key, (Boolean) value);
                    else restrictions.putString(key, value.toString());
                }
                // The shadow keeps one set for every context, so this works before the app exists.
                new ShadowRestrictionsManager().setApplicationRestrictions(restrictions);
                return true;
            }
            case "client-cert": {
                X509Certificate cert = MtlsLoopbackServer.importClientCertificate(parts[1], parts[2]);
                clientCerts.add(cert);
                System.out.println("imported " + cert.getSubjectX500Principal() + " under " + parts[1]);
                return true;
            }
            case "mtls-server": {
                boolean reject = parts.length > 2 && parts[2].equals("reject");
                MtlsLoopbackServer server = new MtlsLoopbackServer(Integer.parseInt(parts[1]),
                        reject ? new X509Certificate[0] : clientCerts.toArray(new X509Certificate[0]));
                System.out.println("listening " + server.url() + (reject ? " (rejects every client)" : ""));
                return true;
            }
            default:
                return false;
        }
    }

    /** Calls that had not settled when they were printed; each is printed once it settles. */
    private static final Map<String, AppHost.Result> pending = new LinkedHashMap<>();

    private static void printNews(AppHost host) {
        pending.entrySet().removeIf(call -> {
            if (call.getValue().settled) System.out.println("late " + call.getKey() + ": " + call.getValue());
            return call.getValue().settled;
        });
        for (Intent started; (started = shadowOf(host.activity()).getNextStartedActivity()) != null; ) {
            System.out.println("activity " + started + " " + started.getExtras());
        }
        for (HeadlessJsTaskConfig task : host.newTasks()) {
            System.out.println("task " + task.getTaskKey() + " " + AppHost.toJson(task.getData()));
        }
        for (ReactContext.Event event : host.newEvents()) {
            System.out.println("event " + event.name + " " + AppHost.toJson(event.data));
        }
    }
}
