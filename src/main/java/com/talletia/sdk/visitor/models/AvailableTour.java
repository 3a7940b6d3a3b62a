/*
 * Immutable value that holds an advertised tour's guide, tour, packages and host IP strings.
 */
package com.talletia.sdk.visitor.models;

public class AvailableTour {
    private final String guide;
    private final String ip;
    private final String packages;
    private final String tour;

    public AvailableTour(String guide, String tour, String packages, String ip) {
        this.guide = guide;
        this.tour = tour;
        this.packages = packages;
        this.ip = ip;
    }

    public String getGuide() {
        return this.guide;
    }

    public String getIp() {
        return this.ip;
    }

    public String getPackages() {
        return this.packages;
    }

    public String getTour() {
        return this.tour;
    }

    /**
     * All four fields must be non-null here, since isEmpty is called on each of them.
     */
    public boolean hasEmptyFields() {
        return this.guide.isEmpty() || this.tour.isEmpty() || this.packages.isEmpty() || this.ip.isEmpty();
    }

    @Override
    public String toString() {
        // The IP comes first, unlike the constructor's order, giving "ip,guide,tour,packages".
        return String.join(",", this.ip, this.guide, this.tour, this.packages);
    }
}
