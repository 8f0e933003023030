/*
 * Stand-in for Google Maps' Marker (Google Play services is not served here): a marker put on
 * the map, with its options.
 */
package com.google.android.gms.maps.model;

public class Marker {

    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public String getTitle() {
        return options.title;
    }
}
