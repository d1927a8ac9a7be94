/*
 * Shows a map centred on the device's last known location, with one marker for each connection
 * passed in the "MAP_ARRAY" argument, each marker's icon built from that connection's profile
 * image. onCreateView asks for the map, onStart connects the GoogleApiClient, and
 * getCurrentLocation does the drawing once both the map and the client are available. Location
 * permission is checked under request code 4, and a granted result asks for the map again. Marker
 * icons are added only after their images load, and tapping a marker's info window opens
 * FragmentChat for the connection stored in that marker.
 */
package com.jalnelin.geobiz.fragments;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.jalnelin.geobiz.R;
import com.jalnelin.geobiz.config.BaseFragment;
import com.jalnelin.geobiz.config.GeoBizApp;
import com.jalnelin.geobiz.config.MyInfoWindowAdapter;
import com.jalnelin.geobiz.config.PermissionManager;
import com.jalnelin.geobiz.imageloader.ImageLoaders;
import com.jalnelin.geobiz.model.GetConnections;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mikhaellopez.circularimageview.CircularImageView;

import java.util.ArrayList;

public class FragmentConnectionMap extends BaseFragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener,
        OnMapReadyCallback {

    private static final String TAG = FragmentConnectionMap.class.getName();

    private GoogleApiClient mGoogleApiClient;
    private GoogleMap mGoogleMap;
    private SupportMapFragment mSupportMapFragment;
    /**
     * Last known coordinates, written each time getCurrentLocation finds a location.
     */
    private double mLongitude, mLatitude;
    private LocationManager mLocationManager;
    /**
     * One marker layout is shared by all markers: each AddCustomConnectionMarker call inflates a
     * new one into this field and into mImageViewMarker. A bitmap callback renders whichever view
     * is current when it runs, after first setting its own bitmap into it.
     */
    private View mCustomMarkerView, mView;
    private CircularImageView mImageViewMarker;
    private ArrayList<GetConnections.GetConnectionsModel> mArrayListConnection;
    Bundle mBundle;
    /**
     * From the "CENTER_MAP" argument, false by default. When true, every marker that finishes
     * loading re-centres the camera on itself at zoom 10, so the last image to load decides the
     * final view.
     */
    private boolean isCenterMap = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBundle = this.getArguments();
        if (mBundle != null) {
            mArrayListConnection = new ArrayList<>();
            // getParcelableArrayList gives null when the key is absent; getCurrentLocation checks
            // for null before drawing.
            mArrayListConnection = mBundle.getParcelableArrayList("MAP_ARRAY");
            isCenterMap = mBundle.getBoolean("CENTER_MAP", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_connection_map, container, false);

        mGoogleApiClient = new GoogleApiClient.Builder(this.getActivity()).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        // The map fragment comes from the inflated layout through the child fragment manager,
        // which is also where onDestroyView removes it.
        mSupportMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.connection_map);

        // The map callback can arrive before or after the location client connects; markers are
        // drawn from whichever of onMapReady and onConnected comes second.
        mSupportMapFragment.getMapAsync(this);

        // Back and Done both just close the screen here.
        mHomeActivity.mImageViewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHomeActivity.finishFragment();
            }
        });

        mHomeActivity.mTextViewDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHomeActivity.finishFragment();
            }
        });
        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connecting in onStart and disconnecting in onStop means each restart calls onConnected
        // again, which clears the map and redraws the markers.
        mGoogleApiClient.connect();
        hideKeyboard(mView);
    }

    @Override
    public void onResume() {
        super.onResume();
        mHomeActivity.showToolbar();
        mHomeActivity.showBackIcon();
        mHomeActivity.setTitle("Matches map view");
        super.onResume();
    }

    @Override
    public void onStop() {
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The location updates requested in onMapReady end with the view.
        if (mLocationManager != null)
            mLocationManager.removeUpdates(this);
        try {
            // The map child fragment is looked up again and removed with the view.
            // commitAllowingStateLoss lets the removal go through after state has been saved, and
            // any failure is only printed.
            mSupportMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.connection_map);
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.remove(mSupportMapFragment);
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        getCurrentLocation();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Updates requested in onMapReady arrive here and are ignored; markers and camera change only
     * when getCurrentLocation runs.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Request code 4 is used the same way in checkPermission, askForPermission and
        // onRequestPermissionsResult, so they must stay in step.
        if (PermissionManager.checkPermission(mHomeActivity, 4)) {
            mGoogleMap = googleMap;

            MapsInitializer.initialize(getActivity());

            mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

            // The my-location layer and the location updates both need the permission, which is
            // why they sit inside this check.
            mGoogleMap.setMyLocationEnabled(true);
            // Network-provider updates are asked for every 1000 ms with no minimum distance.
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, this);
            // Returning true consumes the my-location button tap, so the map does not move the
            // camera to the user on its own.
            mGoogleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                @Override
                public boolean onMyLocationButtonClick() {
                    return true;
                }
            });
            // The client may have connected before the map arrived; the markers are drawn now.
            if (mGoogleApiClient.isConnected())
                getCurrentLocation();
        } else {
            PermissionManager.askForPermission(4, mHomeActivity);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 4:
                // A toast only appears when at least two results come back and either is denied; a
                // single result is never reported. Once granted, onMapReady runs again and draws.
                if (grantResults.length > 1 && (grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED)) {
                    Toast.makeText(mHomeActivity, "Permission is not granted", Toast.LENGTH_SHORT).show();
                } else if (grantResults.length > 1) {
                    mSupportMapFragment.getMapAsync(this);
                }
                break;
        }
    }

    /**
     * Does nothing until the map is ready. It clears every marker before drawing, so repeated
     * calls from onConnected and onMapReady do not stack duplicates. If there is no last location,
     * the map is left empty.
     */
    private void getCurrentLocation() {
        if (mGoogleMap != null) {
            mGoogleMap.clear();

            if (PermissionManager.checkPermission(mHomeActivity, 4)) {
                Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

                if (location != null) {
                    mLongitude = location.getLongitude();
                    mLatitude = location.getLatitude();

                    LatLng latLng = new LatLng(mLatitude, mLongitude);
                    // The camera jumps to the location and then animates to zoom 10 around it.
                    mGoogleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
                    CameraPosition cp = new CameraPosition.Builder().target(latLng).zoom(10).build();
                    mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cp));

                    if (mArrayListConnection != null && mArrayListConnection.size() > 0) {

                        for (int i = 0; i < mArrayListConnection.size(); i++) {
                            // Connections with an empty latitude or longitude string are skipped.
                            // Text that is not numeric makes Double.parseDouble throw, and nothing
                            // here catches it.
                            if (!mArrayListConnection.get(i).getLatitude().equalsIgnoreCase("") && !mArrayListConnection.get(i).getLongitude().equalsIgnoreCase("")) {
                                AddCustomConnectionMarker(mArrayListConnection.get(i), mArrayListConnection.get(i).getProfile_image(), Double.parseDouble(mArrayListConnection.get
                                                (i).getLatitude()),
                                        Double.parseDouble(mArrayListConnection.get(i).getLongitude()), mArrayListConnection.get(i).getFirstname(), mArrayListConnection.get(i)
                                                .getCompany_name(), mArrayListConnection.get(i).getDistance(), "matched on Feb " + "24");
                            }
                        }
                    }
                }
            } else {
                PermissionManager.askForPermission(4, mHomeActivity);
            }
        }
    }

    /**
     * Builds one connection's marker. The marker is added only after the profile image at url has
     * loaded, so an image that never loads leaves that connection off the map. The matched
     * argument is not read here.
     */
    private void AddCustomConnectionMarker(final GetConnections.GetConnectionsModel model, String url, final Double latitude, final Double longitude, final String name, final String compname,
                                           final String miles, final String matched) {

        if (mGoogleMap != null) {
            final LatLng latLng = new LatLng(latitude, longitude);

            mCustomMarkerView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_connection_map_marker, null);

            mImageViewMarker = (CircularImageView) mCustomMarkerView.findViewById(R.id.iv_custom_marker);

            GeoBizApp.getApp(mHomeActivity);
            GeoBizApp.getImageLoaderInstance(mHomeActivity).DisplayImage(url, null, new ImageLoaders.ImageLoaded() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onBitmapLoaded(final Bitmap bitmap) {
                    // A bitmap that arrives after the fragment was detached or is being removed is
                    // dropped without adding a marker.
                    if (mHomeActivity != null && isAdded() && !isRemoving()) {
                        // The marker is built on the UI thread through runOnUiThread, whichever
                        // thread delivers the bitmap.
                        mHomeActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MarkerOptions markerOptions = new MarkerOptions();
                                markerOptions.position(latLng);
                                // The title joins name and company, so name "A" and company "B"
                                // give "A - B"; a null or empty company leaves just the name.
                                if (compname != null && !(compname.equals(""))) {
                                    markerOptions.title(name + " - " + compname);
                                } else {
                                    markerOptions.title(name);
                                }
                                // The snippet carries the whole model as JSON, and the info window
                                // click decodes it back with parseModel.
                                markerOptions.snippet(model.toJson());
                                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(getMarkerBitmapFromView(mCustomMarkerView, bitmap)));
                                // The map holds one info window adapter and one click listener, so
                                // each marker replaces the previous ones with identical copies.
                                mGoogleMap.setInfoWindowAdapter(new MyInfoWindowAdapter(mHomeActivity, new MyInfoWindowAdapter.ItemClickListener() {
                                    @Override
                                    public void onItemClick(GetConnections.GetConnectionsModel modelData) {

                                    }
                                }));

                                mGoogleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                                    @Override
                                    public void onInfoWindowClick(Marker marker) {
                                        GetConnections.GetConnectionsModel mGetConnectionsModel = GetConnections.GetConnectionsModel.parseModel(marker.getSnippet());
                                        Bundle mBundle = new Bundle();
                                        FragmentChat mFragmentChat = new FragmentChat();
                                        mBundle.putParcelable("Chat", mGetConnectionsModel);
                                        mFragmentChat.setArguments(mBundle);
                                        // The chat screen is opened with the decoded connection
                                        // under the "Chat" key.
                                        mHomeActivity.replaceFragment(mFragmentChat, false, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                                    }
                                });
                                mGoogleMap.addMarker(markerOptions);
                                if (isCenterMap) {
                                    CameraPosition cp = new CameraPosition.Builder().target(latLng).zoom(10).build();
                                    mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cp));
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Convert View to Bitmap for Custom Marker on Map
     *
     * @param view
     * @return Bitmap object
     */
    private Bitmap getMarkerBitmapFromView(View view, Bitmap bitmap) {

        // The bitmap goes into mImageViewMarker, the image view inside the most recently inflated
        // marker layout, which is the same layout the caller passes as view.
        mImageViewMarker.setImageBitmap(bitmap);
        // Measuring with UNSPECIFIED lets the layout take its natural size, and that size is then
        // used both for the layout and for the output bitmap.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(returnedBitmap);
        Drawable drawable = view.getBackground();

        // The background is drawn first, then the view on top, into a new ARGB_8888 bitmap of the
        // measured size.
        if (drawable != null)
            drawable.draw(canvas);
        view.draw(canvas);
        return returnedBitmap;
    }
}
