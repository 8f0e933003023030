/*
 * Stand-in for Google Maps' SupportMapFragment (Google Play services is not served here; there is
 * no map renderer): a support-v4 Fragment with a blank view, holding one GoogleMap.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(getActivity());
    }

    /**
     * Never null here, unlike Google Maps.
     */
    public GoogleMap getMap() {
        return map;
    }
}
