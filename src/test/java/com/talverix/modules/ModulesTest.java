package com.talverix.modules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.accessibility.AccessibilityManager;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.CatalystInstance;
import com.mapbox.services.android.navigation.ui.v5.MapboxNavigationActivity;
import com.talletia.presenter.Presenter;
import com.talletia.sdk.visitor.TalleTiaVisitor;
import com.talverix.MainActivity;
import com.talverix.example.Lan;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ModulesTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own Lan.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final Lan lan = new Lan(app);
    private ActivityController<MainActivity> main;
    private CatalystInstance js;
    private Presenter presenter;

    @Before
    public void start() {
        // The host's current React context must exist once setup finishes, or the next line throws
        // a NullPointerException.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        js = ((ReactApplication) app).getReactNativeHost().getCurrentReactContext().getCatalystInstance();
    }

    @After
    public void stop() {
        TalleTiaVisitor.disconnect();
        TalleTiaVisitor.stopTourDiscovery();
        if (presenter != null) presenter.leave();
    }

    /**
     * This throws when nothing has been printed yet. A line printed later from another thread can
     * replace the one a test expects.
     */
    private String last() {
        return js.printed.get(js.printed.size() - 1);
    }

    /**
     * This searches the whole history, so it stays true after later lines arrive, unlike last().
     */
    private boolean printed(String line) {
        return js.printed.contains(line);
    }

    private void connectThroughDiscovery() throws Exception {
        presenter = new Presenter(new File("src/test/resources/sample"), "127.0.0.12");
        presenter.register(app);
        lan.registrations.add(presenter.registration);
        js.call("RNTalleTiaVisitor.startTourDiscovery");
        // Both conditions must hold: the discovery event was printed and exactly one tour was
        // found.
        lan.await(() -> printed("event TOUR_DISCOVERY {\"event\":\"TOUR_DISCOVERY\"}") && TalleTiaVisitor.getAvailableTours().size() == 1);
        js.call("RNTalleTiaVisitor.availableTours");
        // The packages value lists tourImage because the presenter found the tour's image file in
        // the sample folder.
        assertEquals("callback RNTalleTiaVisitor.availableTours [null,[{\"guide\":\"Mira Jansen\",\"tour\":\"Old Harbour Walk\","
                + "\"ipAddress\":\"127.0.0.12\",\"packages\":\"tourData,tourImage\"}]]", last());
        // The text from the first '[' is "[null,[...]]". Element 0 is the error slot and element 1
        // is the list of tours.
        JSONArray tours = new JSONArray(last().substring(last().indexOf('['))).getJSONArray(1);
        // The chosen tour object is passed back unchanged as connect's only argument, and the stub
        // turns it into a JavaOnlyMap.
        js.call("RNTalleTiaVisitor.connect [" + tours.getJSONObject(0) + "]");
        lan.await(() -> last().startsWith("event TOUR_CONNECTED "));
    }

    @Test
    public void aTourItsSlidesAndItsStopReachTheJavaScriptSide() throws Exception {
        connectThroughDiscovery();
        // org.json writes each '/' as "\/", so the expected file: URL under the files directory is
        // escaped the same way.
        String tour = "{\"tour\":\"Old Harbour Walk\",\"asset\":\"file:\\/\\/" + app.getFilesDir().getPath().replace("/", "\\/")
                + "\\/harbour-walk.jpg\",\"description\":\"A walk along the old harbour.\"}";
        assertEquals("event TOUR_CONNECTED " + tour, last());
        js.call("RNTalleTiaVisitor.getActiveTour");
        assertEquals("callback RNTalleTiaVisitor.getActiveTour [null," + tour + "]", last());

        // This sends the next slide from the sample tour, then its image when one exists.
        presenter.slide();
        lan.await(() -> last().startsWith("event TOUR_SLIDE_RECEIVED "));
        assertTrue(last(), last().endsWith("\\/crane.jpg\",\"title\":\"The Crane\",\"description\":\"Built in 1650\"}"));

        // stop goes out over the UDP signalling channel, not the data link.
        presenter.stop();
        lan.await(() -> printed("event TOUR_STOPPED {}"));
    }

    @Test
    public void disconnectFromTheAppEndsTheLink() throws Exception {
        connectThroughDiscovery();
        js.call("RNTalleTiaVisitor.disconnect");
        // The presenter prints "link down" when the TCP link ends and its data socket is still
        // open.
        lan.await(() -> presenter.printed.contains("link down"));
    }

    @Test
    public void mapboxNetworkGivesBackWhatWasSet() throws Exception {
        // The "->" line is printed only for blocking synchronous methods, so this check also needs
        // getConnected to be one.
        js.call("RNMapboxNetwork.setConnected [false]");
        js.call("RNMapboxNetwork.getConnected");
        assertEquals("RNMapboxNetwork.getConnected -> false", last());
        js.call("RNMapboxNetwork.setConnected [true]");
        js.call("RNMapboxNetwork.getConnected");
        assertEquals("RNMapboxNetwork.getConnected -> true", last());
    }

    @Test
    public void navigationOpensTheScreenWithTheRequest() throws Exception {
        // The arguments are token, origin latitude and longitude, destination latitude and
        // longitude, then name. The stub converts each number to the double that the parameter
        // takes.
        js.call("RNMapboxNavigation.startNavigation [\"pk.key\", 52.01, 4.35, 52.02, 4.36, \"Harbour\"]");
        assertEquals("promise RNMapboxNavigation.startNavigation resolved null", last());
        Intent screen = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(MapboxNavigationActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("pk.key", screen.getStringExtra("accessToken"));
        // A delta of 0 means the coordinates must be passed through exactly.
        assertArrayEquals(new double[]{52.01, 4.35}, screen.getDoubleArrayExtra("origin"), 0);
        assertArrayEquals(new double[]{52.02, 4.36}, screen.getDoubleArrayExtra("destination"), 0);
        assertEquals("Harbour", screen.getStringExtra("name"));
    }

    @Test
    public void navigationWithoutACurrentActivityRejects() throws Exception {
        // Once the activity is destroyed, the React context has no current activity.
        main.pause().stop().destroy();
        js.call("RNMapboxNavigation.startNavigation [\"pk.key\", 52.01, 4.35, 52.02, 4.36, \"Harbour\"]");
        assertEquals("promise RNMapboxNavigation.startNavigation rejected NO_ACTIVITY No current activity to start the navigation from", last());
    }

    @Test
    public void unityOpensWithTheParamsAndItsCloseReachesTheJavaScriptSide() throws Exception {
        js.call("RNUnityAR.runEmbeddedWithParams [{\"scene\":\"harbour\",\"level\":2}]");
        Intent unity = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), unity.getComponent().getClassName());
        // The JSON number 2 arrives as an Integer, so it matches Map.of's 2. Copying into a
        // HashMap compares only the entries.
        assertEquals(Map.of("scene", "harbour", "level", 2), new HashMap<>((Map<?, ?>) unity.getSerializableExtra("params")));

        Robolectric.buildActivity(UnityPlayerActivity.class, unity).setup().get().finish();
        // Running the main looper delivers the close message before the event is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("event ON_UNITY_NAVIGATION {\"action\":\"close\"}", last());
    }

    @Test
    public void unityMessagesOfAnotherTypeOrNotJsonSendNoEvent() {
        int before = js.printed.size();
        // The first message is JSON but its type is not close. The second is the bare word close
        // and not JSON. Neither may emit an event.
        app.sendBroadcast(new Intent("MESSAGE_FROM_UNITY").putExtra("message", "{\"type\":\"open\"}"));
        app.sendBroadcast(new Intent("MESSAGE_FROM_UNITY").putExtra("message", "close"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, js.printed.size());
    }

    @Test
    public void accessibilityAnswersWhetherTouchExplorationIsOn() throws Exception {
        js.call("RNReactNativeCheckAccessibility.isAccessibilityEnabled");
        assertEquals("callback RNReactNativeCheckAccessibility.isAccessibilityEnabled [\"0\"]", last());
        // The module answers with the strings "0" and "1", not booleans.
        shadowOf((AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE)).setTouchExplorationEnabled(true);
        js.call("RNReactNativeCheckAccessibility.isAccessibilityEnabled");
        assertEquals("callback RNReactNativeCheckAccessibility.isAccessibilityEnabled [\"1\"]", last());
    }
}
