/*
 * Runs the app as one long Robolectric test driven by a script. It builds one Presenter per
 * folder@address entry, registers each on the played network and sets SDK listeners that print. It
 * then starts MainActivity and executes each script line in turn. After every line it settles the
 * network for 300 ms and opens any activity the app asked to start. Errors from a line are printed
 * and the run goes on; at the end the activity is finished and destroyed and every presenter
 * leaves.
 */
package com.talverix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.view.accessibility.AccessibilityManager;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.CatalystInstance;
import com.talletia.presenter.Presenter;
import com.talletia.sdk.visitor.TalleTiaVisitor;
import com.talverix.MainActivity;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: runs the app under Robolectric (MainApplication, then MainActivity) with presenter stand-ins
 * serving tours from folders (-Dpresenters=FOLDER@ADDRESS,...; default the sample on 127.0.0.1), and plays
 * the JavaScript side from the calls file (-Dcalls=FILE), one a line: "Module.method [JSON arguments]",
 * "wait SECONDS", "presenter slide|stop|leave|drop [SECONDS] [ADDRESS]", "unity close",
 * "accessibility on|off" and "orientation land|port".
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Keyed by address in the order given, so the first entry is the default target of presenter
     * commands.
     */
    private final Map<String, Presenter> presenters = new LinkedHashMap<>();
    /**
     * The activity opened most recently by launchStartedActivity, which unity close finishes.
     */
    private Activity launched;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Lan lan = new Lan(app);
        // A fixed Android ID is stored before the app starts, so every run reads the same ID.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c2e7b1d4806");
        for (String folderAtAddress : System.getProperty("presenters", "src/test/resources/sample@127.0.0.1").split(",")) {
            String[] parts = folderAtAddress.split("@");
            // An entry without @ gets the address 127.0.0.1.
            String address = parts.length > 1 ? parts[1] : "127.0.0.1";
            Presenter presenter = new Presenter(new File(parts[0]), address);
            presenter.register(app);
            // Adding the registration to Lan lets play announce this presenter to the SDK's
            // discovery.
            lan.registrations.add(presenter.registration);
            presenters.put(address, presenter);
        }
        // These listeners are set before the activity starts, so reconnect events from any later
        // connection get printed.
        TalleTiaVisitor.setOnTourReconnectingListener(() -> System.out.println("SDK: reconnecting"));
        TalleTiaVisitor.setOnTourReconnectedListener(() -> System.out.println("SDK: reconnected"));
        TalleTiaVisitor.setOnTourReconnectErrorListener(() -> System.out.println("SDK: reconnect error"));
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("broadcast onConfigurationChanged: " + intent.getParcelableExtra("newConfig"));
            }
        }, new IntentFilter("onConfigurationChanged"), Context.RECEIVER_NOT_EXPORTED);

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        CatalystInstance js = ((ReactApplication) app).getReactNativeHost().getCurrentReactContext().getCatalystInstance();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // Only lines whose first character is # are comments; an indented # line goes on to
            // js.call.
            String[] words = line.trim().split("\\s+");
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                // Wait takes fractional seconds, so wait 1.5 gives settle(1500).
                if (words[0].equals("wait")) lan.settle((long) (Double.parseDouble(words[1]) * 1000));
                else if (words[0].equals("presenter")) presenter(words);
                else if (line.trim().equals("unity close")) launched.finish();
                else if (words[0].equals("accessibility")) {
                    shadowOf((AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE)).setTouchExplorationEnabled(words[1].equals("on"));
                } else if (words[0].equals("orientation")) {
                    // For example, land gives the qualifiers +land before the configuration change
                    // is delivered.
                    RuntimeEnvironment.setQualifiers("+" + words[1]);
                    main.configurationChange();
                } else js.call(line);
            } catch (Exception e) {
                // Reflective calls wrap the method's own exception, so its cause is printed
                // instead of the wrapper.
                System.out.println("error: " + (e instanceof InvocationTargetException ? e.getCause() : e));
            }
            // Each line gets 300 ms of network and looper time, so its effects show before the
            // next line runs.
            lan.settle(300);
            launchStartedActivity(main.get());
        }
        // The activity is finished first, so pause, stop and destroy run as they would for a
        // finishing activity.
        main.get().finish();
        main.pause().stop().destroy();
        for (Presenter presenter : presenters.values()) presenter.leave();
    }

    private void presenter(String[] words) throws Exception {
        Presenter presenter = presenters.values().iterator().next();
        double seconds = 0;
        for (String word : Arrays.copyOfRange(words, 2, words.length)) {
            if (word.chars().filter(c -> c == '.').count() == 3) presenter = presenters.get(word);
            else seconds = Double.parseDouble(word);
        }
        switch (words[1]) {
            case "slide": presenter.slide(); break;
            case "stop": presenter.stop(); break;
            case "leave": presenter.leave(); break;
            case "drop": presenter.drop((long) (seconds * 1000)); break;
            default: throw new IllegalArgumentException("unknown presenter action " + words[1]);
        }
    }

    // Opens the activity that the app started, as the system would, and prints its request
    private void launchStartedActivity(Activity from) throws Exception {
        // Only the next started intent is taken per call, so a second started intent waits until
        // the next line.
        Intent started = shadowOf(from).getNextStartedActivity();
        if (started == null) return;
        StringBuilder extras = new StringBuilder();
        for (String key : started.getExtras().keySet()) {
            Object value = started.getExtras().get(key);
            // Double arrays print their contents rather than an array reference.
            extras.append(' ').append(key).append('=').append(value instanceof double[] ? Arrays.toString((double[]) value) : value);
        }
        System.out.println("activity started: " + started.getComponent().getClassName() + extras);
        // The started class is built and set up with the intent as its launch intent.
        launched = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
    }
}
