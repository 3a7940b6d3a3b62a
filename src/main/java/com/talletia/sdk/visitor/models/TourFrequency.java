/*
 * Enum whose constants carry the int codes 0 to 4. toEnum turns a code back into a constant, and
 * toString gives a capitalized name.
 */
package com.talletia.sdk.visitor.models;

public enum TourFrequency {
    NONE(0),
    DAILY(1),
    WEEKLY(2),
    MONTHLY(3),
    YEARLY(4);
    
    private int value;

    private TourFrequency(int value) {
        this.value = value;
    }

    /**
     * An unknown code such as 7 or -1 returns NONE and does not throw.
     */
    public static TourFrequency toEnum(int value) {
        TourFrequency result = NONE;
        for (TourFrequency f : values()) {
            if (f != null && f.getValue() == value) {
                result = f;
                break;
            }
        }
        return result;
    }

    public int getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        String name = super.toString();
        // Title-cases the constant name, so WEEKLY becomes "Weekly".
        return name.substring(0, 1).toUpperCase() + name.substring(1).toLowerCase();
    }
}
