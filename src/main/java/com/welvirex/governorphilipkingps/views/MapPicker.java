/*
 * Shows a map of schools and lets the user pick one by tapping a marker's info window. Once the
 * map fragment yields a map, setUpMap moves the camera to the device's last network location or to
 * fixed fallback coordinates. It then sends those coordinates in a getSchoolLocations request and
 * adds one marker per returned school. Markers and their source JSON are kept in two parallel
 * lists, so a clicked marker maps back to its school. selectSchool stores that school, makes it
 * the default and returns its id to the calling activity.
 */
package com.welvirex.governorphilipkingps.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.welvirex.governorphilipkingps.R;
import com.welvirex.governorphilipkingps.api.APIRequest;
import com.welvirex.governorphilipkingps.api.APIRequestDelegate;
import com.welvirex.governorphilipkingps.model.DBSchool;
import com.welvirex.governorphilipkingps.persistence.WelvirexStorageManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapPicker extends FragmentActivity {

    /**
     * Shown before the request is sent and hidden when the success callback runs.
     */
    ProgressDialog progressDialog;
    private GoogleMap mMap;
    /**
     * Holds each school's JSON in the same order as markers; entry i in both lists belongs to the
     * same school, so both must always be appended together.
     */
    private ArrayList<JSONObject> schoolsArray = new ArrayList<JSONObject>();
    private ArrayList<Marker> markers = new ArrayList<Marker>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_picker);
        setUpMapIfNeeded();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Called again on resume so setup is retried if the map was not available in onCreate; the
        // null check in setUpMapIfNeeded keeps setUpMap from running twice.
        setUpMapIfNeeded();
    }
    
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                                .getMap();
            // Check if we were successful in obtaining the map.
            if (mMap != null) {
                // Runs at most once per activity instance, because mMap stays non-null afterwards.
                setUpMap();
            }
        }
    }
    
    private void setUpMap() {
        
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.show();
        
        APIRequest request = new APIRequest("getSchoolLocations");
        // The delegate is attached here, before sendRequest at the end of this method, so the
        // response has a handler when it arrives.
        request.setDelegate(new APIRequestDelegate() {
            @Override
            public void APIRequest_ReturnedSuccessfully(APIRequest requestObject,JSONObject data) {
                progressDialog.hide();
                // A response without a schools key adds no markers.
                if(data.has("schools")) {
                    try {
                        JSONArray schools = data.getJSONArray("schools");
                        for(int i = 0; i< schools.length(); i++) {
                            JSONObject school = schools.getJSONObject(i);
                            
                            // Entries lacking a name or a map object are skipped. A JSONException
                            // from any entry, such as a missing lat or lng inside map, ends the
                            // whole loop, leaving the markers added so far.
                            if(school.has("schoolname") && school.has("map")) {
                                String schoolname = school.getString("schoolname");
                                
                                JSONObject schoolloc = school.getJSONObject("map");
                                double lat = schoolloc.getDouble("lat");
                                double lng = schoolloc.getDouble("lng");
                                System.out.println(schoolname + ": " + lat + "," + lng);
                                
                                // The title is the school name, and the snippet prompts a tap on
                                // the info window, which fires the click listener set at the end
                                // of setUpMap.
                                Marker marker = mMap.addMarker(new MarkerOptions().position(new LatLng(lat,lng)).title(schoolname).snippet("Click to add"));
                                schoolsArray.add(school);
                                markers.add(marker);
                                
                            }
                            

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
            
            @Override
            public void APIRequest_ReturnFailed(APIRequest requestObject, int errorcode, String errormessage) {
                
            }
        });
        
        // default location -33.865143, 151.2094

        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        JSONObject attr = new JSONObject();
        
        // Fallback camera target with a wider zoom of 10, used when no last known location is
        // available or permission is denied.
        LatLng currentLocation= new LatLng(-33.865143, 151.2094);
        int zoom = 10;
        
        try
        {
            // Uses only the network provider's cached fix; no fresh location update is requested.
            // A fix found here replaces the fallback and zooms in to 13.
            Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            if(location != null)
            {
                currentLocation= new LatLng(location.getLatitude(), location.getLongitude());
                zoom = 13;
            }
        }
        catch(SecurityException se)
        {
            // Without location permission the fallback coordinates and zoom stay in effect.
            System.out.println("Fail to get user permsissions for map");
            se.printStackTrace();
        }

        
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, zoom));
        
        try {
            // The request carries the same point the camera is centred on, so the server receives
            // the map's current centre.
            attr.put("lat", currentLocation.latitude);
            attr.put("lng", currentLocation.longitude);
        } catch (JSONException jsone) {
            jsone.printStackTrace();
        }

        request.sendRequest(attr);
        
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            
            @Override
            public void onInfoWindowClick(Marker marker) {
                // Finds the clicked marker's position in markers and uses the same index in
                // schoolsArray, relying on the two lists being filled in step.
                int itemindex = markers.indexOf(marker);
                JSONObject school = schoolsArray.get(itemindex);
                DBSchool dbSchool = new DBSchool(school);
                selectSchool(dbSchool);
            }
        });

    }
    
    /**
     * Reuses a stored school with the same id or adds one, passing false as the last argument. It
     * makes that school the default, then returns RESULT_OK with its id and closes; if the school
     * can neither be found nor added, the activity stays open.
     */
    private void selectSchool(DBSchool newschool) {
        // Create storage Manager
        WelvirexStorageManager storageManager = new WelvirexStorageManager(this);
        
        // Get the school object.
        System.out.println("Retrieving current school...");
        DBSchool school = storageManager.getSchoolWithId(newschool.getSchoolid());
        
        // If school is null, school isn't currently registered on the tablet, so add it.
        if(school == null) {
            System.out.println("School doesn't exist, creating new school....");
            school = storageManager.addSchool(newschool.getSchoolid(), newschool.getSchoolname(), newschool.getLoadscreenurl_lanscape(), newschool.getLoadscreenurl_portrait(), false);
        }
        
        if(school == null) {
            System.out.println("Error, could not create or open school.");
            
        } else {
            System.out.println("Setting school as default..");
            storageManager.setDefaultSchool(school);
            
            //Return the selected school id to the caller
            System.out.println("Loading School");
            Intent newIntent = new Intent();
            newIntent.putExtra("schoolid", school.getSchoolid());
            setResult(RESULT_OK, newIntent);
            finish();
        }
    }
    
    
    
    
}
