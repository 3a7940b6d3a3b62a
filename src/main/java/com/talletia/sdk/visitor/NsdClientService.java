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
    private final AtomicBoolean listening = new AtomicBoolean(false);
    private final ConcurrentLinkedQueue<NsdServiceInfo> pendingServices = new ConcurrentLinkedQueue<>();
    private final AtomicBoolean resolving = new AtomicBoolean(false);
    private final ArrayList<NsdServiceInfo> foundServices;
    // service discovery listener
    private NsdManager.DiscoveryListener discoveryListener;

    private NsdClientListener clientListener = null;
    private final String TAG = "NSD_CLIENT_SERVICE_TAG";

    private final NsdManager nsdManager;
    private NsdManager.ResolveListener resolveListener;

    NsdClientService(Context context) {
        this.foundServices = new ArrayList<>();
        this.nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        this.createResolveListener();
        this.createDiscoveryListener();
    }

    // Resolves the next queued service, or marks resolving as finished when the queue is empty
    static void resolveNext(NsdClientService that) {
        NsdServiceInfo nextService = that.pendingServices.poll();
        if (nextService != null) {
            that.nsdManager.resolveService(nextService, that.resolveListener);
        } else {
            that.resolving.set(false);
        }
    }

    public boolean isListening() {
        return this.listening.get();
    }

    static AvailableTour createAvailableTour(NsdClientService that, NsdServiceInfo info) {
        String ip = info.getHost() != null ? info.getHost().getHostAddress().toUpperCase() : null;
        Map<String, byte[]> records = info.getAttributes();
        return records.containsKey("g") && records.containsKey("t") && records.containsKey("p") ? new AvailableTour(new String(records.get("g")), new String(records.get("t")), new String(records.get("p")), ip) : null;
    }

    static String getHostIp(NsdClientService that, NsdServiceInfo info) {
        return info.getHost() != null ? info.getHost().getHostAddress().toUpperCase() : null;
    }

    private void createResolveListener() {
        this.resolveListener = new NsdManager.ResolveListener() {
            @Override
            public final void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.e(NsdClientService.this.TAG, "Resolve failed: " + errorCode);
                NsdClientService.resolveNext(NsdClientService.this);
            }

            @Override
            public final void onServiceResolved(NsdServiceInfo serviceInfo) {
                Log.e(NsdClientService.this.TAG, "Resolve Succeeded: " + serviceInfo);
                AvailableTour tour = NsdClientService.createAvailableTour(NsdClientService.this, serviceInfo);
                if (tour != null && !tour.hasEmptyFields()) {
                    Iterator<NsdServiceInfo> iterator = NsdClientService.this.foundServices.iterator();

                    while (iterator.hasNext()) {
                        NsdServiceInfo foundService = iterator.next();
                        String ip = NsdClientService.getHostIp(NsdClientService.this, foundService);
                        if (ip.equals(tour.getIp())) {
                            NsdClientService.this.foundServices.remove(foundService);
                            break;
                        }
                    }

                    NsdClientService.this.foundServices.add(serviceInfo);
                    if (NsdClientService.this.clientListener != null) {
                        NsdClientService.this.clientListener.foundDevice(serviceInfo, tour);
                    }
                }

                NsdClientService.resolveNext(NsdClientService.this);
            }
        };
    }

    private void createDiscoveryListener() {
        if (this.discoveryListener != null && this.isListening()) {
            this.stopListening();
        }

        this.discoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public final void onDiscoveryStarted(String regType) {
                Log.d(NsdClientService.this.TAG, "Service discovery started");
                NsdClientService.this.listening.set(true);
                if (NsdClientService.this.clientListener != null) {
                    NsdClientService.this.clientListener.startedListening();
                }

            }

            @Override
            public final void onDiscoveryStopped(String serviceType) {
                Log.i(NsdClientService.this.TAG, "Discovery stopped: " + serviceType);
                NsdClientService.this.listening.set(false);

                NsdClientService.this.pendingServices.clear();

                synchronized (NsdClientService.this.foundServices) {
                    NsdClientService.this.foundServices.clear();
                }

                if (NsdClientService.this.clientListener != null) {
                    NsdClientService.this.clientListener.stoppedListening();
                }

            }

            @Override
            public final void onServiceFound(NsdServiceInfo service) {
                Log.d(NsdClientService.this.TAG, "Service discovery success: " + service);
                if (!service.getServiceType().equals("_live_tours_service._tcp.")) {
                    Log.d(NsdClientService.this.TAG, "Unknown Service Type: " + service.getServiceType());
                } else if (service.getServiceName().contains("TalleTiaService")) {
                    if (NsdClientService.this.resolving.compareAndSet(false, true)) {
                        NsdClientService.this.nsdManager.resolveService(service, NsdClientService.this.resolveListener);
                    } else {
                        NsdClientService.this.pendingServices.add(service);
                    }
                }

            }

            @Override
            public final void onServiceLost(NsdServiceInfo serviceInfo) {
                if (serviceInfo.getServiceType().equals("_live_tours_service._tcp.") && serviceInfo.getServiceName().contains("TalleTiaService")) {
                    Log.e(NsdClientService.this.TAG, "service lost: " + serviceInfo);
                    Iterator<NsdServiceInfo> iterator = NsdClientService.this.pendingServices.iterator();

                    NsdServiceInfo foundService;
                    while(iterator.hasNext()) {
                        foundService = iterator.next();
                        if (foundService.getServiceName().equals(serviceInfo.getServiceName())) {
                            iterator.remove();
                        }
                    }

                    synchronized (NsdClientService.this.foundServices) {
                        iterator = NsdClientService.this.foundServices.iterator();

                        while(iterator.hasNext()) {
                            foundService = iterator.next();
                            if (foundService.getServiceName().equals(serviceInfo.getServiceName())) {
                                iterator.remove();
                            }
                        }
                    }

                    if (NsdClientService.this.clientListener != null) {
                        NsdClientService.this.clientListener.lostDevice(serviceInfo);
                    }
                } else {
                    Log.d(NsdClientService.this.TAG, "unknown service lost: " + serviceInfo);
                }

            }

            @Override
            public final void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Log.e(NsdClientService.this.TAG, "Discovery failed: Error code: " + errorCode);
                try {
                    NsdClientService.this.nsdManager.stopServiceDiscovery(this);
                } catch (IllegalArgumentException e) {
                    // NsdManager drops the listener of a failed start before telling it
                }
                NsdClientService.this.listening.set(false);
            }

            @Override
            public final void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Log.e(NsdClientService.this.TAG, "Discovery failed: Error code: " + errorCode);
                NsdClientService.this.nsdManager.stopServiceDiscovery(this);
                NsdClientService.this.listening.set(true);
            }
        };
    }

    public void removeClientListener() {
        this.clientListener = null;
    }

    public void setClientListener(NsdClientListener listener) {
        this.clientListener = listener;
    }

    public void startListening() {
        if (!this.isListening()) {
            this.listening.set(true);
            this.nsdManager.discoverServices("_live_tours_service._tcp.", NsdManager.PROTOCOL_DNS_SD, this.discoveryListener);
        }
    }

    public void stopListening() {
        if (this.isListening()) {
            this.listening.set(false);
            this.nsdManager.stopServiceDiscovery(this.discoveryListener);
        }
    }

    public interface NsdClientListener {
        void foundDevice(NsdServiceInfo serviceInfo, AvailableTour tour);

        void lostDevice(NsdServiceInfo serviceInfo);

        void startedListening();

        void stoppedListening();
    }
}
