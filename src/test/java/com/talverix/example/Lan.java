package com.talverix.example;

import static java.util.Objects.requireNonNullElse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowNsdManager;

/**
 * Plays the local network for the start and the tests: its mDNS through Robolectric's ShadowNsdManager (each
 * discovery listener that the SDK gave NsdManager is told of every registered service, each resolve request
 * gets the service as registered, and a service no longer registered is reported lost), while the main
 * looper is idled so that the SDK's broadcasts and listeners run.
 */
public final class Lan {
    // ShadowNsdManager keeps a resolve listener until this is called, as NsdManager drops it once answered
    private static final Method REMOVE_RESOLVE_LISTENER;

    static {
        // The method is private in ShadowNsdManager. If it cannot be found, the class fails to
        // initialise instead of failing later during a play.
        try {
            REMOVE_RESOLVE_LISTENER = ShadowNsdManager.class.getDeclaredMethod("removeResolveListener", NsdManager.ResolveListener.class);
            REMOVE_RESOLVE_LISTENER.setAccessible(true);
        } catch (NoSuchMethodException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public final List<NsdManager.RegistrationListener> registrations = new ArrayList<>();
    private final ShadowNsdManager nsd;
    /**
     * This records which names each listener has been told of. A repeated play then reports each
     * service found only once, and lost only after it was found.
     */
    private final Map<NsdManager.DiscoveryListener, Set<String>> told = new HashMap<>();

    public Lan(Context context) {
        nsd = shadowOf((NsdManager) context.getSystemService(Context.NSD_SERVICE));
    }

    public void play() throws Exception {
        Map<String, NsdServiceInfo> services = new HashMap<>();
        for (NsdManager.RegistrationListener registration : registrations) {
            NsdServiceInfo service = nsd.getRegisteredServiceInfo(registration);
            if (service != null) services.put(service.getServiceName(), service);
        }
        // The shadow returns null when no listener of this type exists.
        for (NsdManager.DiscoveryListener listener : requireNonNullElse(nsd.getDiscoveryListeners("_live_tours_service._tcp."), List.<NsdManager.DiscoveryListener>of())) {
            Set<String> names = told.computeIfAbsent(listener, key -> new HashSet<>());
            for (NsdServiceInfo service : services.values()) {
                if (names.add(service.getServiceName())) listener.onServiceFound(found(service.getServiceName(), service.getServiceType()));
            }
            // Iterates over a copy because names is changed inside the loop.
            for (String name : new ArrayList<>(names)) {
                if (!services.containsKey(name) && names.remove(name)) listener.onServiceLost(found(name, "_live_tours_service._tcp."));
            }
        }
        // A resolve answer can lead the SDK to request another, so rounds repeat until one answers
        // nothing.
        for (boolean resolving = true; resolving; ) {
            resolving = false;
            for (NsdServiceInfo service : services.values()) {
                for (NsdManager.ResolveListener listener : requireNonNullElse(nsd.getResolveListeners(service), List.<NsdManager.ResolveListener>of())) {
                    // The listener is removed before its callback runs. A resolve requested from
                    // inside the callback is then kept for the next round rather than dropped.
                    REMOVE_RESOLVE_LISTENER.invoke(nsd, listener);
                    listener.onServiceResolved(service);
                    resolving = true;
                }
            }
        }
    }

    private static NsdServiceInfo found(String name, String type) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(type);
        return info;
    }

    // Plays the network and idles the main looper for the given time, its clock in step with the real one
    public void settle(long millis) throws Exception {
        // The looper is advanced by the real time that elapsed, so posted delays match the wall
        // clock. The do-while plays at least once, even for 0 ms.
        long last = System.currentTimeMillis();
        long end = last + millis;
        do {
            play();
            Thread.sleep(20);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        } while (last < end);
    }

    // Plays the network and idles the main looper until the condition holds, or fails after 15 s
    public void await(BooleanSupplier condition) throws Exception {
        // The condition is checked before each settle(0), so a condition that already holds
        // returns without playing.
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); settle(0)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
        }
    }
}
