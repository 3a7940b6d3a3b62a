/*
 * Starts MainActivity under Robolectric and checks the React Native start-up through the printed
 * log of the CatalystInstance. The checks cover the app component run with its launch options and
 * root view, the native modules of both packages in order, and the current activity. They also
 * cover a receiver for the MESSAGE_FROM_UNITY action that lives as long as the activity, the
 * configuration-change broadcast, and the constants exposed to JavaScript.
 */
package com.talverix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;
    private ReactContext reactContext;

    @Before
    public void start() {
        // setup runs the activity through create, start and resume, and the React context is read
        // only after that.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        reactContext = ((ReactApplication) app).getReactNativeHost().getCurrentReactContext();
    }

    @Test
    public void rootViewAndLaunchOptionsReachTheAppComponent() {
        // The first printed call must be runApplication for the talverix component, with
        // logMemoryCrash false as its launch option, the gesture-handler root view, the launch
        // background colour and Fabric off.
        assertEquals("runApplication talverix {\"logMemoryCrash\":false} in RNGestureHandlerEnabledRootView background #002b54 fabric false",
                reactContext.getCatalystInstance().printed.get(0));
    }

    @Test
    public void modulesOfBothPackagesAreCreatedAndInitializedThenTheActivityIsCurrent() {
        List<String> names = new ArrayList<>();
        // Names come out in module order: the five modules of RNTalverixPackage, then the one
        // module of the other package.
        for (NativeModule module : reactContext.getCatalystInstance().getNativeModules()) names.add(module.getName());
        assertEquals(Arrays.asList("RNConfig", "RNMapboxNavigation", "RNMapboxNetwork", "RNTalleTiaVisitor", "RNUnityAR",
                "RNReactNativeCheckAccessibility"), names);
        assertSame(main.get(), reactContext.getCurrentActivity());
        // The receiver must be registered while the activity lives and must be gone after destroy.
        assertTrue(unityReceiverRegistered());

        main.pause().stop().destroy();
        assertTrue(!unityReceiverRegistered());
    }

    private boolean unityReceiverRegistered() {
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            // Both the action and the registering context must match, so a receiver for the same
            // action registered from another context does not count.
            if (wrapper.getIntentFilter().hasAction("MESSAGE_FROM_UNITY") && wrapper.getContext() == app.getBaseContext()) return true;
        }
        return false;
    }

    @Test
    public void configurationChangeIsBroadcastWithTheNewConfiguration() {
        List<Configuration> broadcast = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Collects the newConfig extra of each broadcast, so the test can count the
                // broadcasts and read the orientation.
                broadcast.add(intent.getParcelableExtra("newConfig"));
            }
        }, new IntentFilter("onConfigurationChanged"), Context.RECEIVER_NOT_EXPORTED);
        MainActivity activity = main.get();

        // Switching the qualifiers to landscape and calling configurationChange delivers the
        // change, and idling the main looper lets the broadcast arrive.
        RuntimeEnvironment.setQualifiers("+land");
        main.configurationChange();
        shadowOf(Looper.getMainLooper()).idle();

        // The same instance shows that the change was handled without recreating the activity.
        assertSame(activity, main.get());
        assertEquals(1, broadcast.size());
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, broadcast.get(0).orientation);
    }

    @Test
    public void constantsReachTheJavaScriptSide() throws Exception {
        CatalystInstance js = reactContext.getCatalystInstance();
        js.call("RNConfig.getConstants");
        // The last printed line holds the call's result in the form "name -> JSON".
        String printed = js.printed.get(js.printed.size() - 1);
        assertTrue(printed, printed.startsWith("RNConfig.getConstants -> {"));
        assertTrue(printed, printed.contains("\"mapApiKey\":\"YOUR_MAP_API_KEY\""));
        assertTrue(printed, printed.contains("\"launchColour\":\"#002b54\""));
    }
}
