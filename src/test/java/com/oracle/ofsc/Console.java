/*
 * Runs the app under Robolectric as one JUnit test that reads commands from standard input and
 * turns each into a call on AppHost or on the camera, push, geolocation and picture hosts. main
 * runs the class through JUnitCore, so Robolectric's runner sets up the Android environment first.
 * run starts MainActivity, prints "ready", then handles one command per line and prints "ok" after
 * each one, including commands that failed. A line that names no built-in command is sent to a
 * plugin as a feature, an action and a JSON argument array.
 */
package com.oracle.ofsc;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The start: MainActivity under Robolectric, driven by typed lines (see README). Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class Console {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Console.class);
        // Prints each failure's stack trace, then exits with code 0 only when the run succeeded
        // and 1 otherwise.
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        AppHost host = new AppHost();
        host.out = System.out::println;
        // A null launch intent starts MainActivity plainly; the settle before "ready" lets the
        // startup work finish before the first command.
        host.start(null);
        host.settle(1000);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        System.out.println("ready");
        String line;
        // Input ends at end of stream or at "quit" or "exit"; blank lines and lines starting with
        // # are skipped and get no "ok".
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.equals("quit") || line.equals("exit")) {
                break;
            }
            // An exception from a command is printed as "error: …" and the loop carries on; "ok"
            // follows either way, so whatever drives the console can wait for one "ok" per
            // command.
            try {
                command(host, line);
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            System.out.println("ok");
        }
    }

    static void command(AppHost host, String line) throws Exception {
        // The limit of 3 keeps everything after the second word in words[2], spaces included:
        // "broadcast name {\"a\": 1}" gives words[1] = "name" and words[2] = "{\"a\": 1}". rest is
        // the trimmed text after the first space, or empty when there is none.
        String[] words = line.split("\\s+", 3);
        String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "";
        // Commands that only print or wait return at once; the others break out to the final
        // settle(3000) so their effects can run.
        switch (words[0]) {
            case "screen":
                host.printScreen();
                return;
            case "click":
                host.click(rest);
                break;
            case "back":
                host.back();
                break;
            case "grant":
            case "deny":
                host.answerPermissions(words[0].equals("grant"));
                break;
            case "broadcast":
                // With no name given, words[1] throws, and run prints that as an error.
                host.broadcast(words[1], words.length > 2 ? new JSONObject(words[2]) : null);
                break;
            case "intent":
                host.intent(new JSONObject(rest));
                break;
            case "wait":
                // With no number, wait settles for 1000 ms.
                host.settle(rest.isEmpty() ? 1000 : Long.parseLong(rest));
                return;
            case "biometric":
                host.biometric(rest);
                break;
            case "home":
                host.home();
                break;
            case "push":
                PushHost.push(host, new JSONObject(rest));
                break;
            case "notifications":
                PushHost.notifications(host);
                return;
            case "tap":
                PushHost.tap(host, Integer.parseInt(rest));
                break;
            case "restrictions":
                host.restrictions(new JSONObject(rest));
                break;
            case "renderergone":
                host.rendererGone();
                break;
            case "page":
                host.pageLoaded(rest);
                break;
            case "downloadserver":
                host.startDownloadServer(rest.isEmpty() ? "." : rest);
                return;
            case "webdownload":
                host.webDownload(rest);
                break;
            case "tabevent":
                host.tabService.navigationEvent(Integer.parseInt(rest));
                break;
            case "camera":
                CameraHost.camera(host, rest);
                break;
            case "location":
                // Needs three whitespace-separated numbers, as in "location 52.52 13.40 8"; fewer
                // numbers throw and are reported as an error.
                String[] fix = rest.split("\\s+");
                GeolocationHost.location(host, Double.parseDouble(fix[0]), Double.parseDouble(fix[1]), Float.parseFloat(fix[2]));
                break;
            case "provider":
                // Any third word other than "on" turns the provider off.
                GeolocationHost.provider(host, words[1], words[2].equals("on"));
                break;
            case "geoserver":
                GeolocationHost.geoserver(host, rest);
                return;
            case "points":
                GeolocationHost.points(host);
                return;
            case "stop":
                GeolocationHost.stop(host, rest);
                break;
            case "menu":
                host.menu(rest);
                break;
            case "images":
                PictureHost.images(host);
                return;
            default:
                // <Feature> <action> [<JSON array of args>]
                if (words.length < 2) {
                    System.out.println("unknown command " + words[0]);
                    return;
                }
                host.exec(words[0], words[1], words.length > 2 ? words[2] : "[]", 3000);
                return;
        }
        host.settle(3000);
    }
}
