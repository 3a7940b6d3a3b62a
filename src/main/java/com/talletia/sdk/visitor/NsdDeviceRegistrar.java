/*
 * Copies discovery events into the shared static tour list and name-to-tour map, and signals an
 * update after each change. foundDevice keeps one tour per host IP in the list while recording it
 * under its service name. lostDevice removes by service name, and stoppedListening empties both
 * collections.
 */
package com.talletia.sdk.visitor;

import android.net.nsd.NsdServiceInfo;

import com.talletia.sdk.visitor.models.AvailableTour;

import java.util.Iterator;

final class NsdDeviceRegistrar implements NsdClientService.NsdClientListener {
    @Override
    public final void foundDevice(NsdServiceInfo serviceInfo, AvailableTour tour) {
        TalleTiaVisitor.toursByServiceName.put(serviceInfo.getServiceName(), tour);
        Iterator<AvailableTour> iterator = TalleTiaVisitor.availableTours.iterator();

        while(iterator.hasNext()) {
            AvailableTour service = iterator.next();
            // The loop breaks right after remove, so the iterator is not advanced over the changed
            // list.
            if (service.getIp().equals(tour.getIp())) {
                TalleTiaVisitor.availableTours.remove(service);
                break;
            }
        }

        TalleTiaVisitor.availableTours.add(tour);
        TalleTiaVisitor.notifyToursUpdated();
    }

    @Override
    public final void lostDevice(NsdServiceInfo serviceInfo) {
        // Unknown service names are ignored without sending an update.
        if (TalleTiaVisitor.toursByServiceName.containsKey(serviceInfo.getServiceName())) {
            AvailableTour tour = TalleTiaVisitor.toursByServiceName.remove(serviceInfo.getServiceName());
            TalleTiaVisitor.availableTours.remove(tour);
            TalleTiaVisitor.notifyToursUpdated();
        }

    }

    @Override
    public final void startedListening() {
        TalleTiaVisitor.notifyToursUpdated();
    }

    @Override
    public final void stoppedListening() {
        TalleTiaVisitor.availableTours.clear();
        TalleTiaVisitor.toursByServiceName.clear();
        TalleTiaVisitor.notifyToursUpdated();
    }
}
