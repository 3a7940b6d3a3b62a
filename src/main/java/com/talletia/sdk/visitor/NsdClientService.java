/*
 * Discovers DNS-SD services of one fixed type through NsdManager, resolves the matching ones one
 * at a time, and reports each resolved tour to a single optional listener. onServiceFound either
 * starts a resolve or queues the service when a resolve is already in flight. Both resolve
 * callbacks then call resolveNext, which drains the queue and clears the resolving flag once it is
 * empty. Resolved services are kept in foundServices, at most one per host IP, and are dropped
 * when lost or when discovery stops. startListening and stopListening check the listening flag,
 * which the discovery callbacks also update.
 */
package com.talletia.sdk.visitor;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import com.talletia.sdk.visitor.models.AvailableTour;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class NsdClientService {
    /**
     * Set early by startListening, before the platform confirms, and updated again by the
     * discovery callbacks, so that repeated start or stop calls are ignored.
     */
    private final AtomicBoolean listening = new AtomicBoolean(false);
    /**
     * Holds services found while another resolve is in progress; resolveNext drains it one service
     * at a time, because only one resolve runs here at once.
     */
    private final ConcurrentLinkedQueue<NsdServiceInfo> pendingServices = new ConcurrentLinkedQueue<>();
    /**
     * True while a resolve is in flight. onServiceFound sets it with compareAndSet so only one
     * caller starts a resolve, and resolveNext clears it when the queue is empty.
     */
    private final AtomicBoolean resolving = new AtomicBoolean(false);
    /**
     * Resolved services whose TXT records formed a complete tour; onServiceResolved keeps at most
     * one entry per host IP.
     */
    private final ArrayList<NsdServiceInfo> foundServices;
    // service discovery listener
    private NsdManager.DiscoveryListener discoveryListener;

    private NsdClientListener clientListener = null;
    private final String TAG = "NSD_CLIENT_SERVICE_TAG";

    private final NsdManager nsdManager;
    private NsdManager.ResolveListener resolveListener;

    /**
     * Both listeners are built once here and reused, so the same discovery listener instance is
     * later passed to stopServiceDiscovery.
     */
    NsdClientService(Context context) {
        this.foundServices = new ArrayList<>();
        this.nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        this.createResolveListener();
        this.createDiscoveryListener();
    }

    // Resolves the next queued service, or marks resolving as finished when the queue is empty
    void resolveNext() {
        // Called from both resolve callbacks, on success and on failure, so the chain keeps going
        // even when one service cannot be resolved; an empty poll ends the chain.
        NsdServiceInfo nextService = pendingServices.poll();
        if (nextService != null) {
            nsdManager.resolveService(nextService, resolveListener);
        } else {
            resolving.set(false);
        }
    }

    public boolean isListening() {
        return this.listening.get();
    }

    /**
     * Maps TXT attribute g to the guide, t to the tour and p to the packages, decoding each byte
     * array with the platform default charset. If any of the three keys is missing it returns
     * null; for example, a record with only g and t gives null.
     */
    static AvailableTour createAvailableTour(NsdServiceInfo info) {
        String ip = getHostIp(info);
        Map<String, byte[]> records = info.getAttributes();
        return records.containsKey("g") && records.containsKey("t") && records.containsKey("p") ? new AvailableTour(new String(records.get("g")), new String(records.get("t")), new String(records.get("p")), ip) : null;
    }

    /**
     * Returns null when the service has no host yet; upper-casing the address changes only
     * letters, such as IPv6 hex digits.
     */
    static String getHostIp(NsdServiceInfo info) {
        return info.getHost() != null ? info.getHost().getHostAddress().toUpperCase() : null;
    }

    private void createResolveListener() {
        this.resolveListener = new NsdManager.ResolveListener() {
            @Override
            public final void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.e(TAG, "Resolve failed: " + errorCode);
                resolveNext();
            }

            @Override
            public final void onServiceResolved(NsdServiceInfo serviceInfo) {
                Log.e(TAG, "Resolve Succeeded: " + serviceInfo);
                AvailableTour tour = createAvailableTour(serviceInfo);
                // Services with incomplete or empty records are skipped but still advance the
                // queue below.
                if (tour != null && !tour.hasEmptyFields()) {
                    // Replaces any earlier entry with the same host IP, so a host that advertises
                    // again under a new name is listed once. The loop breaks right after remove,
                    // so the iterator is not used on the changed list.
                    Iterator<NsdServiceInfo> iterator = foundServices.iterator();

                    while (iterator.hasNext()) {
                        NsdServiceInfo foundService = iterator.next();
                        String ip = getHostIp(foundService);
                        if (ip.equals(tour.getIp())) {
                            foundServices.remove(foundService);
                            break;
                        }
                    }

                    foundServices.add(serviceInfo);
                    if (clientListener != null) {
                        clientListener.foundDevice(serviceInfo, tour);
                    }
                }

                resolveNext();
            }
        };
    }

    private void createDiscoveryListener() {
        // When called from the constructor there is no listener yet, so this check matters only on
        // a later call, where it stops the old discovery before its listener is replaced.
        if (this.discoveryListener != null && this.isListening()) {
            this.stopListening();
        }

        this.discoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public final void onDiscoveryStarted(String regType) {
                Log.d(TAG, "Service discovery started");
                // Confirms the flag that startListening has already set.
                listening.set(true);
                if (clientListener != null) {
                    clientListener.startedListening();
                }

            }

            @Override
            public final void onDiscoveryStopped(String serviceType) {
                Log.i(TAG, "Discovery stopped: " + serviceType);
                listening.set(false);

                // Clearing queued and resolved services on stop means a later start rediscovers
                // everything from scratch.
                pendingServices.clear();

                synchronized (foundServices) {
                    foundServices.clear();
                }

                if (clientListener != null) {
                    clientListener.stoppedListening();
                }

            }

            @Override
            public final void onServiceFound(NsdServiceInfo service) {
                Log.d(TAG, "Service discovery success: " + service);
                // The type is compared exactly with the string passed to discoverServices,
                // trailing dot included. Services of another type, or whose name lacks the marker,
                // are only logged.
                if (!service.getServiceType().equals("_live_tours_service._tcp.")) {
                    Log.d(TAG, "Unknown Service Type: " + service.getServiceType());
                } else if (service.getServiceName().contains("TalleTiaService")) {
                    // If two services are found at the same time, compareAndSet lets only one
                    // start a resolve; the other is queued and later picked up by resolveNext.
                    if (resolving.compareAndSet(false, true)) {
                        nsdManager.resolveService(service, resolveListener);
                    } else {
                        pendingServices.add(service);
                    }
                }

            }

            @Override
            public final void onServiceLost(NsdServiceInfo serviceInfo) {
                // Matching here is by service name, whereas onServiceResolved removes duplicates
                // by IP.
                if (serviceInfo.getServiceType().equals("_live_tours_service._tcp.") && serviceInfo.getServiceName().contains("TalleTiaService")) {
                    Log.e(TAG, "service lost: " + serviceInfo);
                    // ConcurrentLinkedQueue's iterator allows remove while other threads keep
                    // adding.
                    Iterator<NsdServiceInfo> iterator = pendingServices.iterator();

                    NsdServiceInfo foundService;
                    while(iterator.hasNext()) {
                        foundService = iterator.next();
                        if (foundService.getServiceName().equals(serviceInfo.getServiceName())) {
                            iterator.remove();
                        }
                    }

                    synchronized (foundServices) {
                        iterator = foundServices.iterator();

                        while(iterator.hasNext()) {
                            foundService = iterator.next();
                            if (foundService.getServiceName().equals(serviceInfo.getServiceName())) {
                                iterator.remove();
                            }
                        }
                    }

                    // Loss is passed to the listener even if the service was never resolved, so
                    // the listener must accept unknown names.
                    if (clientListener != null) {
                        clientListener.lostDevice(serviceInfo);
                    }
                } else {
                    Log.d(TAG, "unknown service lost: " + serviceInfo);
                }

            }

            @Override
            public final void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Log.e(TAG, "Discovery failed: Error code: " + errorCode);
                try {
                    nsdManager.stopServiceDiscovery(this);
                } catch (IllegalArgumentException e) {
                    // NsdManager drops the listener of a failed start before telling it
                }
                // Clears the flag set by startListening so that a later startListening call tries
                // again.
                listening.set(false);
            }

            @Override
            public final void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Log.e(TAG, "Discovery failed: Error code: " + errorCode);
                nsdManager.stopServiceDiscovery(this);
                listening.set(true);
            }
        };
    }

    public void removeClientListener() {
        this.clientListener = null;
    }

    public void setClientListener(NsdClientListener listener) {
        this.clientListener = listener;
    }

    /**
     * The flag is set before the asynchronous start, so a second call made before
     * onDiscoveryStarted does not start discovery twice.
     */
    public void startListening() {
        if (!this.isListening()) {
            this.listening.set(true);
            this.nsdManager.discoverServices("_live_tours_service._tcp.", NsdManager.PROTOCOL_DNS_SD, this.discoveryListener);
        }
    }

    public void stopListening() {
        // The flag is cleared at once; onDiscoveryStopped later empties the pending and found
        // services and tells the listener.
        if (this.isListening()) {
            this.listening.set(false);
            this.nsdManager.stopServiceDiscovery(this.discoveryListener);
        }
    }

    /**
     * foundDevice is called only with a tour whose four fields are all non-empty.
     */
    public interface NsdClientListener {
        void foundDevice(NsdServiceInfo serviceInfo, AvailableTour tour);

        void lostDevice(NsdServiceInfo serviceInfo);

        void startedListening();

        void stoppedListening();
    }
}
