/*
 * Drives the SDK's tour discovery over mDNS as played by Lan. Each test registers services with
 * NsdManager, Lan.play tells the SDK's discovery listener about them and answers its resolve
 * requests, and the test then reads TalleTiaVisitor.getAvailableTours. Discovery starts before
 * each test and stops after it. A listed tour prints as address, guide, tour title and packages
 * joined by commas, taken from the g, t and p records of a resolved service of the
 * _live_tours_service._tcp. type.
 */
package com.talletia.sdk.visitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.talletia.sdk.visitor.models.AvailableTour;
import com.talverix.example.Lan;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNsdManager;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    /**
     * The service type the SDK browses for. Lan only plays to listeners registered for this exact
     * type, trailing dot included.
     */
    private static final String TYPE = "_live_tours_service._tcp.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NsdManager nsd = (NsdManager) app.getSystemService(NsdManager.class);
    private final Lan lan = new Lan(app);
    /**
     * Counts discovery-update callbacks; the tests only check that it is positive.
     */
    private int updates;

    @Before
    public void startDiscovery() {
        TalleTiaVisitor.initialize(app);
        TalleTiaVisitor.startTourDiscovery();
        TalleTiaVisitor.setOnTourDiscoveryUpdateListener(() -> updates++);
    }

    @After
    public void stopDiscovery() {
        TalleTiaVisitor.stopTourDiscovery();
    }

    /**
     * The records alternate key and value. Each registration listener goes into lan.registrations
     * so that play can look up the registered service.
     */
    private NsdManager.RegistrationListener register(String name, String type, String ip, String... records) throws Exception {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(type);
        info.setHost(InetAddress.getByName(ip));
        for (int i = 0; i < records.length; i += 2) info.setAttribute(records[i], records[i + 1]);
        // The callbacks do nothing; the listener object only serves as the key under which
        // ShadowNsdManager keeps the service.
        NsdManager.RegistrationListener registration = new NsdManager.RegistrationListener() {
            public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {}
            public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {}
            public void onServiceRegistered(NsdServiceInfo serviceInfo) {}
            public void onServiceUnregistered(NsdServiceInfo serviceInfo) {}
        };
        nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, registration);
        lan.registrations.add(registration);
        return registration;
    }

    private List<String> listed() {
        List<String> tours = new ArrayList<>();
        // The toString of AvailableTour gives the comma-joined form that the assertions compare.
        for (AvailableTour tour : TalleTiaVisitor.getAvailableTours()) tours.add(tour.toString());
        return tours;
    }

    @Test
    public void resolvedPresenterIsListed() throws Exception {
        register("TalleTiaService Mira", TYPE, "127.0.0.5", "g", "Mira", "t", "Harbour", "p", "tourData,tourImage");
        lan.play();
        assertEquals(List.of("127.0.0.5,Mira,Harbour,tourData,tourImage"), listed());
        assertTrue(updates > 0);
    }

    @Test
    public void aSecondServiceOnTheSameIpReplacesTheFirst() throws Exception {
        register("TalleTiaService A", TYPE, "127.0.0.5", "g", "Mira", "t", "Harbour", "p", "tourData");
        lan.play();
        // A second service name on the same address leaves one entry, the later one, so the listed
        // title changes from Harbour to Canals.
        register("TalleTiaService B", TYPE, "127.0.0.5", "g", "Mira", "t", "Canals", "p", "tourData");
        lan.play();
        assertEquals(List.of("127.0.0.5,Mira,Canals,tourData"), listed());
    }

    @Test
    public void servicesOfOtherKindsOrWithoutTourRecordsAreNotListed() throws Exception {
        // Each service breaks one rule: the wrong type, a name without TalleTiaService, a missing
        // guide or tour record, an empty guide, or no packages record. None of them may be listed.
        register("TalleTiaService type", "_http._tcp.", "127.0.0.5", "g", "Mira", "t", "Harbour", "p", "tourData");
        register("PrinterService", TYPE, "127.0.0.6", "g", "Mira", "t", "Harbour", "p", "tourData");
        register("TalleTiaService no guide", TYPE, "127.0.0.7", "t", "Harbour", "p", "tourData");
        register("TalleTiaService no tour", TYPE, "127.0.0.8", "g", "Mira", "p", "tourData");
        register("TalleTiaService empty", TYPE, "127.0.0.9", "g", "", "t", "Harbour", "p", "tourData");
        register("TalleTiaService no packages", TYPE, "127.0.0.10", "g", "Mira", "t", "Harbour");
        lan.play();
        assertEquals(List.of(), listed());
    }

    @Test
    public void aServiceFoundWhileAnotherResolvesIsResolvedAfterIt() throws Exception {
        register("TalleTiaService first", TYPE, "127.0.0.5", "g", "Mira", "t", "Harbour", "p", "tourData");
        register("TalleTiaService second", TYPE, "127.0.0.6", "g", "Jan", "t", "Canals", "p", "tourData");
        // Both services are found in one play before either resolves. Lan keeps answering resolve
        // requests until none remain, so listing two shows that the second was resolved after the
        // first.
        lan.play();
        assertEquals(2, listed().size());
    }

    @Test
    public void discoveryStartsAgainAfterAFailedStart() throws Exception {
        // Takes the listener the SDK started with before the shadow is emptied and the failure is
        // reported. The second startTourDiscovery must register a new listener and find the
        // service.
        NsdManager.DiscoveryListener listener = shadowOf(nsd).getDiscoveryListeners(TYPE).get(0);
        ShadowNsdManager.reset(); // NsdManager drops the listener of a failed start, then tells it
        listener.onStartDiscoveryFailed(TYPE, NsdManager.FAILURE_INTERNAL_ERROR);
        TalleTiaVisitor.startTourDiscovery();
        register("TalleTiaService A", TYPE, "127.0.0.5", "g", "Mira", "t", "Harbour", "p", "tourData");
        lan.play();
        assertEquals(List.of("127.0.0.5,Mira,Harbour,tourData"), listed());
    }

    @Test
    public void aLostServiceIsRemoved() throws Exception {
        NsdManager.RegistrationListener leaving = register("TalleTiaService A", TYPE, "127.0.0.5", "g", "Mira", "t", "Harbour", "p", "tourData");
        register("TalleTiaService B", TYPE, "127.0.0.6", "g", "Jan", "t", "Canals", "p", "tourData");
        lan.play();
        // Unregistering makes the next play report the service as lost to the SDK's listener.
        nsd.unregisterService(leaving);
        lan.play();
        assertEquals(List.of("127.0.0.6,Jan,Canals,tourData"), listed());
    }

    @Test
    public void stoppingDiscoveryClearsTheList() throws Exception {
        register("TalleTiaService A", TYPE, "127.0.0.5", "g", "Mira", "t", "Harbour", "p", "tourData");
        lan.play();
        TalleTiaVisitor.stopTourDiscovery();
        assertEquals(List.of(), listed());
        // Stopping also empties the SDK's map of tours by service name, not just the list that
        // getAvailableTours returns.
        assertTrue(TalleTiaVisitor.toursByServiceName.isEmpty());
    }
}
