/*
 * start must run first, since it fills the fields every other method uses. It makes the network
 * validated, builds the activity and drains the main looper. After that, post and network each end
 * by pumping. Pumping moves every fromNative script into answers, so call answers and events share
 * one list, told apart by callbackId.
 */
package de.norvitor.music;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app's start: runs MainActivity under Robolectric and plays the web page's part. It reads a
 * file of bridge messages, one JSON a line, posts each to androidBridge and prints every answer and
 * event that comes back, waiting for each call's answer. A line "offline" or "online" switches the
 * device's network, which starts online. The tests drive the app through the same methods.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * This is the prefix of each script the bridge evaluates to hand a result or event to the
     * page; pump strips it to get the JSON.
     */
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    /** Takes the file from -Dmessages=FILE. */
    public static void main(String[] args) {
        // Each failure's stack trace goes to stderr, and the exit code is 0 only when run passed.
        Result result = JUnitCore.runClasses(AppStart.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    MainActivity activity;
    ConnectivityManager connectivity;
    /** Every answer and event that came back, in order. */
    final List<JSONObject> answers = new ArrayList<>();
    private Network network;
    private ShadowWebView webView;
    /**
     * This is the script seen after the previous task, kept by reference so one evaluation is
     * never collected twice.
     */
    private String lastScript;

    @Test
    public void run() throws Exception {
        start();
        // printed counts the answers already printed, so after each line only the new ones are
        // printed, including events a network switch fired.
        int printed = 0;
        for (String line : Files.readAllLines(Path.of(System.getProperty("messages")))) {
            line = line.trim();
            if (line.equals("offline") || line.equals("online")) {
                network(line.equals("online"));
            } else if (!line.isEmpty()) {
                post(line);
            }
            for (; printed < answers.size(); printed++) {
                System.out.println(answers.get(printed));
            }
        }
    }

    void start() throws Exception {
        connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        network = connectivity.getActiveNetwork();
        // The network starts with INTERNET and VALIDATED; isConnected treats a network without
        // VALIDATED as offline.
        capabilities(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = shadowOf(activity.getBridge().getWebView());
        // Pumping here runs whatever startup posted to the main looper before the first message is
        // sent.
        pump();
    }

    void capabilities(int... capabilities) {
        // Each call replaces the network's whole capability set, so capabilities(INTERNET) alone
        // drops VALIDATED.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        for (int capability : capabilities) {
            shadowOf(caps).addCapability(capability);
        }
        shadowOf(connectivity).setNetworkCapabilities(network, caps);
    }

    /** Switches the device's network; Robolectric fires the registered callbacks, as a phone does. */
    void network(boolean online) throws Exception {
        shadowOf(connectivity).setDefaultNetworkActive(online);
        pump();
    }

    /** Posts a bridge message and returns its answer, or null for addListener, which has none. */
    JSONObject post(String json) throws Exception {
        JSONObject message = new JSONObject(json);
        String callbackId = message.getString("callbackId");
        // Only answers from index from onward are searched, so an older answer with the same
        // callbackId is never returned.
        int from = answers.size();
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(json);
        // The bridge handles messages on its own thread; queuing a countdown behind the message
        // and waiting for it shows the message was taken up. The result of await is ignored, so
        // after 30 seconds the call goes on regardless.
        CountDownLatch handled = new CountDownLatch(1);
        activity.getBridge().execute(handled::countDown);
        handled.await(30, TimeUnit.SECONDS);
        if (message.getString("methodName").equals("addListener")) {
            pump();
            return null;
        }
        // The answer may come later, as with a download. So the main looper is pumped every 10 ms
        // for up to 30 seconds until an answer with this callbackId turns up.
        for (long deadline = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < deadline; Thread.sleep(10)) {
            pump();
            for (JSONObject answer : answers.subList(from, answers.size())) {
                if (answer.getString("callbackId").equals(callbackId)) return answer;
            }
        }
        throw new AssertionError("No answer to " + json);
    }

    /** Runs the main looper's tasks one by one, collecting what each hands to the page. */
    private void pump() throws Exception {
        // Tasks run one at a time because the shadow keeps only the last evaluated script, and
        // running several at once would lose all but the last.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (!main.isIdle()) {
            main.runOneTask();
            String script = webView.getLastEvaluatedJavascript();
            // The != compares references. A task that evaluated nothing leaves the very same
            // string, so it is skipped.
            if (script != lastScript && script.startsWith(FROM_NATIVE)) {
                // The prefix and the final character, the closing parenthesis, are cut off:
                // "window.Capacitor.fromNative({…})" yields "{…}".
                answers.add(new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1)));
            }
            lastScript = script;
        }
    }
}
