/*
 * Shows field check-ins as markers on a clustered Google map and pages them in from PublicService
 * until an empty page arrives, then adds the known locations and fits the camera to every marker.
 * The first location fix from the map's my-location listener stores the position, centres the
 * camera and starts the first load. Searches, filter events from the hosting MonitoringMapActivity
 * over EventBus, and results from the list and profile screens each clear the markers and restart
 * paging with a different query. A single inflated info window view is refilled for whichever
 * marker is tapped, from the check-in or location kept against that marker. The Play Services
 * location client is connected in onStart, disconnected in onStop, and its updates run only
 * between onResume or onConnected and onPause.
 */
package com.obmenia.lenzofleet.ui.monitoring;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidmapsextensions.ClusterOptions;
import com.androidmapsextensions.ClusterOptionsProvider;
import com.androidmapsextensions.ClusteringSettings;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.SupportMapFragment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.inject.Inject;
import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.core.domain.CheckIn;
import com.obmenia.lenzofleet.core.domain.Location;
import com.obmenia.lenzofleet.core.domain.Promoter;
import com.obmenia.lenzofleet.core.domain.filter.Facet;
import com.obmenia.lenzofleet.core.service.PublicService;
import com.obmenia.lenzofleet.ui.DialogFragment;
import com.obmenia.lenzofleet.ui.LightAlertDialog;
import com.obmenia.lenzofleet.ui.OnInfoWindowElemTouchListener;
import com.obmenia.lenzofleet.ui.promoter.PromoterInfoActivity;
import com.obmenia.lenzofleet.util.ApiUtils;
import com.obmenia.lenzofleet.util.PreferenceUtils;
import com.obmenia.lenzofleet.util.ServiceUtils;
import com.obmenia.lenzofleet.widget.MapWrapperLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import roboguice.util.RoboAsyncTask;

public class MonitoringMapFragment extends DialogFragment implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private Handler mHandler = new Handler();
    @Inject
    PublicService publicService;
    private View infoWindow;
    private LinearLayout infoButton;
    private OnInfoWindowElemTouchListener infoButtonListener;
    private MapWrapperLayout mapWrapperLayout;
    /**
     * Every marker this fragment has added, check-in and location markers alike; the camera fit
     * after a full load uses all of them.
     */
    private List<Marker> markers;
    private GoogleMap mMap;
    private LatLng latLng;
    /**
     * Last page requested; getCheckins increments it before each request, so resetting it to 0
     * makes the next request ask for page 1.
     */
    private int page = 0;
    private ClusteringSettings clusteringSettings;
    /**
     * Tracks whether clustering is on, so the camera listener only calls setClustering when the
     * 18.2 zoom threshold is crossed rather than on every camera move.
     */
    private boolean clusteringEnabled;
    private String search;
    /**
     * Set as a location marker's data; the cluster icon counts only markers with null data, so
     * location markers are left out of the number.
     */
    private final int LOCATION_CLUSTER_GROUP = 777;
    /**
     * True until the map reports its first position; until then the first load has not started and
     * refresh does nothing.
     */
    private boolean waitingForFix = true;
    private List<Location> locations;
    /**
     * Check-in for each check-in marker, read by the info window and by the tap that opens the
     * profile.
     */
    private Map<Marker, CheckIn> markerList;
    /**
     * Location for each location marker; the info window checks this when a marker has no
     * check-in.
     */
    private Map<Marker, Location> markerLocationList;
    /**
     * Set when a single marker is tapped; the image loader uses it to redraw the info window once,
     * after the photo arrives.
     */
    private boolean show_again = false;
    /**
     * Makes only the first background load fetch facets and locations.
     */
    private boolean first_load = true;
    private GoogleApiClient mGoogleApiClient;
    protected LocationRequest mLocationRequest;
    /**
     * When true, assignee_query is appended to each page request; it is set from an activity
     * result and reset once a full load finishes.
     */
    private boolean is_assignee = false;
    private String assignee_query;
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 5000;
    private ProgressBar pb_loading;
    /**
     * Filter from the activity; null means requests carry no filter parameters.
     */
    private HashMap<Integer, List<Facet>> filterMap;
    /**
     * Paint and Rect are reused for every cluster icon drawn, to measure and draw the count.
     */
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Rect bounds = new Rect();
    private Marker tapped_marker;
    /**
     * Latest page request only; onDestroyView cancels it.
     */
    private RoboAsyncTask<List<CheckIn>> asyncTask;
    protected DisplayImageOptions options;
    private SupportMapFragment supportMapFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.monitoring_map_view, container, false);
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        // Cancelling the current page also stops the chain, since the next page is only requested
        // from onSuccess.
        if (asyncTask != null) {
            asyncTask.cancel(true);
        }
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        // onStart connects the client again.
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);
        // The client is built here, before onStart connects it.
        buildGoogleApiClient();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Inflated once and reused for every info window; it must exist before setUpMapIfNeeded
        // binds the info button listener to a view inside it.
        infoWindow = getActivity().getLayoutInflater().inflate(
                R.layout.custom_info_window, null);
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.mno_image)
                .showImageOnFail(R.drawable.mno_image)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .displayer(new RoundedBitmapDisplayer(100))
                .build();
        // Lists and maps are created before the map is set up, because its listeners read and fill
        // them.
        clusteringEnabled = true;
        markers = new ArrayList<>();
        locations = new ArrayList<>();
        markerList = new HashMap<>();
        markerLocationList = new HashMap<>();
        pb_loading = (ProgressBar) view.findViewById(R.id.pb_loading);
        setUpMapIfNeeded();
    }

    @Override
    public void onStart() {
        super.onStart();
        mGoogleApiClient.connect();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mGoogleApiClient.isConnected()) {
            stopLocationUpdates();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.monitor_map_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                ((MonitoringMapActivity) getActivity()).showMenu();
                break;
            }
            case R.id.m_search: {
                getActivity().onSearchRequested();
                break;
            }
            case R.id.m_filter: {
                // The filter menu only opens once the first load has handed facets to the
                // activity.
                if (((MonitoringMapActivity) getActivity()).getFacets() != null && ((MonitoringMapActivity) getActivity()).getFacets().size() > 0) {
                    ((MonitoringMapActivity) getActivity()).setFilter(true);
                    ((MonitoringMapActivity) getActivity()).showSecondaryMenu();
                    // Integer events on EventBus are how this fragment and the activity signal
                    // each other; 3 and 4 come back through onEventMainThread.
                    EventBus.getDefault().post(2);
                }
                break;
            }
            case R.id.m_list: {
                Intent intent = new Intent(getActivity(), MonitoringListActivity.class);
                // Request code 3 is matched in onActivityResult, where an "extra.checkins" result
                // restarts the load for that assignee.
                startActivityForResult(intent, 3);
                break;
            }
            case R.id.m_refresh: {
                // Refresh clears the whole map, forgets the tracked markers and location markers,
                // and reloads from page 1 at the last known position.
                if (!waitingForFix) {
                    markerLocationList = new HashMap<>();
                    markers = new ArrayList<>();
                    mMap.clear();
                    page = 0;
                    pb_loading.setVisibility(View.VISIBLE);
                    getCheckins();
                }
                break;
            }
            default:
                break;
        }
        // Every item, including unknown ones, counts as handled.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the client connects later, onConnected starts the updates instead.
        if (mGoogleApiClient.isConnected()) {
            startLocationUpdates();
        }
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    protected void startLocationUpdates() {
        LocationServices.FusedLocationApi.requestLocationUpdates(
                mGoogleApiClient, mLocationRequest, this);
    }

    protected void stopLocationUpdates() {
        LocationServices.FusedLocationApi.removeLocationUpdates(
                mGoogleApiClient, this);
    }

    /**
     * Restarts paging with the search text; because search is cleared after a full load, later
     * reloads go back to position-based queries.
     */
    public void onSearchAction(String query) {
        page = 0;
        clearMarkers();
        search = query;
        getCheckins();
    }

    /**
     * Rounds dp to the nearest pixel; for example 59 dp at density 1.5 gives 59 × 1.5 + 0.5 =
     * 89.0, so 89 px, and at density 2.0 gives 118.5, so 118.
     */
    public static int getPixelsFromDp(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    private void createMapFragmentIfNeeded() {
        FragmentManager fm = getChildFragmentManager();
        // A map fragment kept by the child fragment manager across recreation is reused, so a
        // second one is not added on top.
        supportMapFragment = (SupportMapFragment) fm.findFragmentById(R.id.map);
        if (supportMapFragment == null) {
            supportMapFragment = createMapFragment();
            FragmentTransaction tx = fm.beginTransaction();
            tx.add(R.id.map, supportMapFragment);
            tx.commit();
        }
    }

    protected SupportMapFragment createMapFragment() {
        return SupportMapFragment.newInstance();
    }

    private void setUpMapIfNeeded() {
        // Runs once per map; later calls do nothing while mMap is set.
        if (mMap == null) {
            if (supportMapFragment == null) {
                createMapFragmentIfNeeded();
            }
            // The cluster icon is the cluster_icon drawable with the number of check-in markers
            // drawn in its centre.
            clusteringSettings = new ClusteringSettings()
                    .clusterOptionsProvider(new ClusterOptionsProvider() {
                        @Override
                        public ClusterOptions getClusterOptions(List<Marker> markers) {
                            Bitmap base = BitmapFactory.decodeResource(getResources(), R.drawable.cluster_icon);
                            Bitmap bitmap = base.copy(Bitmap.Config.ARGB_8888, true);
                            // Markers tagged with LOCATION_CLUSTER_GROUP have non-null data and
                            // are not counted; a cluster of 4 check-ins and 2 locations shows 4.
                            int markers_count = 0;
                            for (Marker marker : markers) {
                                if (marker.getData() == null) {
                                    markers_count++;
                                }
                            }
                            paint.setColor(Color.WHITE);
                            paint.setTextAlign(Paint.Align.CENTER);
                            paint.setTextSize(getResources().getDimension(R.dimen.drop_down_text_size));
                            paint.getTextBounds(String.valueOf(markers_count), 0, String.valueOf(markers_count).length(), bounds);
                            // x centres the text horizontally because the paint is centre-aligned.
                            // y centres it vertically: on a 60 px icon with text bounds top -20
                            // and height 20, y = (60 - 20) / 2 + 20 = 40, so the text spans from
                            // 20 to 40.
                            float x = bitmap.getWidth() / 2.0f;
                            float y = (bitmap.getHeight() - bounds.height()) / 2.0f - bounds.top;
                            Canvas canvas = new Canvas(bitmap);
                            canvas.drawText(String.valueOf(markers_count), x, y, paint);
                            BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bitmap);
                            return new ClusterOptions().icon(icon);
                        }
                    });
            mMap = supportMapFragment.getExtendedMap();
            mapWrapperLayout = finder.find(R.id.map_relative_layout);
            mapWrapperLayout.init(mMap, getPixelsFromDp(getActivity(), 59));
            if (mMap != null) {
                mMap.setMyLocationEnabled(true);
                // Taps inside the info window go to infoButtonListener on the inflated view, not
                // to the map's info window click.
                mMap.setOnInfoWindowClickListener(null);
                infoButton = (LinearLayout) infoWindow.findViewById(R.id.ll_for_click);
                // is_close hides the window; any other confirmed tap opens the profile for the
                // marker's check-in, and openPromoterView does nothing for location markers, which
                // have none.
                infoButtonListener = new OnInfoWindowElemTouchListener(infoButton) {
                    @Override
                    protected void onClickConfirmed(View v, Marker marker, boolean is_close) {
                        if (is_close) {
                            marker.hideInfoWindow();
                        } else {
                            openPromoterView(markerList.get(marker));
                        }
                    }
                };
                infoButton.setOnTouchListener(infoButtonListener);
                mMap.setInfoWindowAdapter(new MyInfoWindowAdapter());
                // Returning true consumes the tap and skips the map's default handling; returning
                // false lets the map centre the marker and open its info window.
                mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        // A single marker is remembered so the info window can be reopened once
                        // its photo loads.
                        if (!marker.isCluster()) {
                            tapped_marker = marker;
                            show_again = true;
                        } else {
                            // Below zoom 18 a cluster tap zooms to fit all its markers with 59 dp
                            // padding; at 18 or closer the default handling runs.
                            if (mMap.getCameraPosition().zoom < 18) {
                                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                for (Marker mrk : marker.getMarkers()) {
                                    builder.include(mrk.getPosition());
                                }
                                LatLngBounds bounds = builder.build();
                                int padding = getPixelsFromDp(getActivity(), 59);
                                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                                mMap.animateCamera(cu);
                                return true;
                            } else {
                                return false;
                            }
                        }
                        return false;
                    }
                });
                // Asks the user to turn location on when ApiUtils reports GPS off.
                if (!ApiUtils.isGPSOn()) {
                    showLocationDialog();
                }
                // Each fix updates latLng for later queries; only the first also saves the
                // position, moves the camera to zoom 5 and starts the first load.
                mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                    @Override
                    public void onMyLocationChange(android.location.Location location) {
                        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                        setLatLng(latLng);
                        if (waitingForFix) {
                            waitingForFix = false;
                            PreferenceUtils.saveLatLong(location);
                            CameraUpdate yourLocation = CameraUpdateFactory.newLatLngZoom(latLng, 5);
                            mMap.animateCamera(yourLocation);
                            getCheckins();
                        }
                    }
                });
                mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {
                        // Above zoom 18.2 clustering is switched off and markers are added as they
                        // come into view; at or below it the saved clusteringSettings come back.
                        if (cameraPosition.zoom > 18.2) {
                            if (clusteringEnabled) {
                                mMap.setClustering(new ClusteringSettings().enabled(false).addMarkersDynamically(true));
                                clusteringEnabled = !clusteringEnabled;
                            }
                        } else {
                            if (!clusteringEnabled) {
                                clusteringEnabled = !clusteringEnabled;
                                mMap.setClustering(clusteringSettings);
                            }
                        }
                    }
                });
                // Clustering starts on, matching clusteringEnabled = true from onViewCreated.
                mMap.setClustering(clusteringSettings);
                mMap.getUiSettings().setZoomControlsEnabled(true);
            }
        }
    }

    private void openPromoterView(final CheckIn in) {
        // A null check-in, as for location markers, opens nothing.
        if (in != null) {
            final Promoter promoter = new Promoter();
            promoter.setCurrent_project(in.getProject().getName());
            promoter.setProject(in.getProject());
            // The status text is HTML: a bold label, then the readable status inside a font tag
            // whose colour is getColor's integer for this check-in.
            promoter.setCurrent_state("<b>" + getString(R.string.pp_current_state) + "</b>" + "   " +
                    "<font color=\"" + getColor(in) + "\">" + ServiceUtils.getNormalStatus(in.getStatus()) + "</font>");
            // The geocoder may wait on the network, so the address is looked up off the main
            // thread and the profile opens once it is known.
            new RoboAsyncTask<String>(getActivity()) {
                @Override
                public String call() throws Exception {
                    String address = getString(R.string.error_on_address);
                    Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
                    List<Address> addresses = null;
                    try {
                        addresses = geocoder.getFromLocation(in.getLat(), in.getLon(), 1);
                        if (addresses != null && addresses.size() > 0) {
                            // The second-to-last address line of the single result is used, or its
                            // only line. The error text stays when geocoding returns nothing or
                            // throws IOException.
                            address = addresses.get(0).getAddressLine(Math.max(addresses.get(0).getMaxAddressLineIndex() - 1, 0));
                        }
                    } catch (IOException ignored) {
                    }
                    return address;
                }

                @Override
                protected void onSuccess(String address) throws Exception {
                    // Nothing opens once the user has left the map.
                    if (isAdded()) {
                        promoter.setId(in.getAssignee().getId());
                        promoter.setCurrent_location(address);
                        Intent intent = new Intent(getActivity(), PromoterInfoActivity.class);
                        intent.putExtra("promoter_source", promoter);
                        startActivityForResult(intent, 4);
                    }
                }
            }.execute();
        }
    }

    private void getCheckins() {
        // Loads one page of 30 check-ins in the background; each non-empty page is drawn and
        // triggers the next, and the first empty page ends the chain. For example, page 0 →
        // request page 1 with 30 items → draw, request page 2 → empty → finish.
        asyncTask = new RoboAsyncTask<List<CheckIn>>(getActivity()) {

            @Override
            public List<CheckIn> call() throws Exception {
                page++;
                // The first load also fetches facets and hands them to the activity, loads the
                // locations those facets name, and posts event 1; locations stays empty if the
                // facets give no location parameter.
                if (first_load) {
                    first_load = false;
                    List<Facet> facets = publicService.getFacets("/facets/activities/facts/");
                    if (facets.size() > 0) {
                        ((MonitoringMapActivity) getActivity()).setFacets(facets);
                        if (!TextUtils.isEmpty(ServiceUtils.getParamForLocations(facets))) {
                            locations = publicService.getLocations("/api/locations/?id=" + ServiceUtils.getParamForLocations(facets));
                        }
                        EventBus.getDefault().post(1);
                    }
                }
                // A search takes precedence and drops the position, any filter and assignee_query.
                if (!TextUtils.isEmpty(search)) {
                    return publicService.getCheckIns(ServiceUtils.createListParams(page,
                            30) + ServiceUtils.createSearchParam(search));
                } else {
                    // Without search, the query is the page, the current position, the filter when
                    // set, and the assignee query while is_assignee is true.
                    if (filterMap == null) {
                        return publicService.getCheckIns(ServiceUtils.createListParams(page,
                                30) + ServiceUtils.createLatLngParam(latLng)
                                + (is_assignee ? assignee_query : ""));
                    } else {
                        return publicService.getCheckIns(ServiceUtils.createListParams(page,
                                30)
                                + ServiceUtils.createLatLngParam(latLng)
                                + ServiceUtils.createFilterParams(filterMap)
                                + (is_assignee ? assignee_query : ""));
                    }
                }
            }

            @Override
            protected void onSuccess(List<CheckIn> checkIns) throws Exception {
                // A page that arrives after the user has left the map ends the chain.
                if (checkIns != null && isAdded()) {
                    super.onSuccess(checkIns);
                    // Each page is drawn as soon as it arrives, so markers build up on the map
                    // while later pages load.
                    if (checkIns.size() > 0) {
                        paintMarkers(checkIns);
                        getCheckins();
                    } else {
                        pb_loading.setVisibility(View.GONE);
                        // Locations are only added once all check-in pages are in.
                        for (Location location : locations) {
                            LatLng lng = new LatLng(location.getLat(), location.getLon());
                            Marker marker = mMap.addMarker(new MarkerOptions()
                                    .position(lng)
                                    .title(location.getName())
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_android)));
                            // The data tag keeps these markers out of the cluster counts.
                            marker.setData(LOCATION_CLUSTER_GROUP);
                            markerLocationList.put(marker, location);
                            markers.add(marker);
                        }
                        // Search and the assignee query apply to one full load only; the next
                        // reload goes back to the position and filter.
                        is_assignee = false;
                        search = null;
                        // bounds can only be built from at least one point
                        if (markers.size() > 0) {
                            LatLngBounds.Builder builder = new LatLngBounds.Builder();
                            for (Marker marker : markers) {
                                builder.include(marker.getPosition());
                            }
                            LatLngBounds bounds = builder.build();
                            int padding = getPixelsFromDp(getActivity(), 59);
                            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                            mMap.animateCamera(cu);
                        }
                    }
                }
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
            }
        };
        asyncTask.execute();
    }

    /**
     * Adds a marker per check-in, titled with the assignee's name and coloured by status, and
     * records it in markerList for the info window.
     */
    private void paintMarkers(List<CheckIn> checkIns) {
        for (CheckIn in : checkIns) {
            LatLng lng = new LatLng(in.getLat(), in.getLon());
            Marker marker = mMap.addMarker(new MarkerOptions()
                    .position(lng)
                    .title(in.getAssignee().getFirst_name() + " " + in.getAssignee().getLast_name())
                    .icon(BitmapDescriptorFactory.fromResource(getSourceId(in))));
            markerList.put(marker, in);
            markers.add(marker);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the list screen (3) and profile screen (4) results are acted on, and only when they
        // carry "extra.checkins".
        if (resultCode == Activity.RESULT_OK && (requestCode == 3 || requestCode == 4)) {
            if (data.hasExtra("extra.checkins")) {
                page = 0;
                clearMarkers();
                // is_assignee stays true until this load finishes, so every page of it carries
                // assignee_query.
                is_assignee = true;
                assignee_query = data.getStringExtra("extra.checkins");
                getCheckins();
            }
        }
    }

    /**
     * Statuses CHECKED_IN and OK give the green pin and any other status the red one; the info
     * window and getColor key their colours off this value.
     */
    private int getSourceId(CheckIn in) {
        return !in.getStatus().equals("CHECKED_IN") && !in.getStatus().equals("OK") ? R.drawable.location_red : R.drawable.location_green;
    }

    /**
     * Builds the location client and its request; onStart connects it and onConnected starts
     * updates.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        createLocationRequest();
    }

    /**
     * Asks for high-accuracy fixes every 10 s, accepting them as often as every 5 s.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    @Override
    public void onConnected(Bundle bundle) {
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onLocationChanged(android.location.Location location) {

    }

    /**
     * A failed connection shows the same prompt as GPS being off.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        showLocationDialog();
    }

    /**
     * The dialog's only button opens the system location settings.
     */
    private void showLocationDialog() {
        AlertDialog dialog = LightAlertDialog.create(getActivity());
        dialog.setTitle(getString(R.string.location_error));
        dialog.setMessage(getString(R.string.message_enable_location));
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.btn_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        turnGPSOnOff();
                    }
                });
        dialog.show();
    }

    private void turnGPSOnOff() {
        Intent viewIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Request code 2 is not handled in onActivityResult.
        startActivityForResult(viewIntent, 2);
    }

    /**
     * These are integer events from the activity. Event 3 applies the activity's filter and
     * restarts paging; event 4 drops the filter and restarts paging the same way.
     */
    public void onEventMainThread(Integer eventId) {
        switch (eventId) {
            case 3:
                page = 0;
                clearMarkers();
                filterMap = ((MonitoringMapActivity) getActivity()).getFilterMap();
                getCheckins();
                break;
            case 4:
                page = 0;
                clearMarkers();
                filterMap = null;
                getCheckins();
                break;
        }
    }

    /**
     * Removes each tracked marker from the map and forgets check-in markers; markerLocationList
     * keeps its entries.
     */
    private void clearMarkers() {
        for (Marker marker : markers) {
            marker.remove();
        }
        markerList.clear();
        markers.clear();
    }

    /**
     * Turns the pin chosen by getSourceId into a colour, with red for any other value.
     */
    private int getColor(CheckIn in) {
        int color;
        switch (getSourceId(in)) {
            case R.drawable.location_green:
                color = getResources().getColor(R.color.green);
                break;
            case R.drawable.location_red:
                color = getResources().getColor(R.color.red);
                break;
            case R.drawable.location_yellow:
                color = getResources().getColor(R.color.yellow);
                break;
            default:
                color = getResources().getColor(R.color.red);
                break;
        }
        return color;
    }

    /**
     * Fills the shared infoWindow view for the tapped marker; clusters get null from both methods,
     * so the map shows its default window for them.
     */
    class MyInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        @Override
        public View getInfoWindow(Marker marker) {
            // A null here makes the map fall back to getInfoContents.
            return marker.isCluster() ? null : replace(marker);
        }

        @Override
        public View getInfoContents(Marker marker) {
            return marker.isCluster() ? null : infoWindow;
        }

        /**
         * A check-in marker gets the full card; a location marker gets just its name; a marker
         * with neither gets null.
         */
        private View replace(Marker marker) {
            if (marker.isCluster()) {
                return null;
            } else {
                CheckIn in = markerList.get(marker);
                Location location = markerLocationList.get(marker);
                // Each branch sets the visibility of every view it uses, because the same view was
                // last filled for some other marker.
                if (in != null) {
                    infoButtonListener.setMarker(marker);
                    TextView tv_promoter_name = ((TextView) infoWindow.findViewById(R.id.tv_promoter_name));
                    TextView tv_project_name = ((TextView) infoWindow.findViewById(R.id.tv_project_name));
                    TextView tv_date = ((TextView) infoWindow.findViewById(R.id.tv_date));
                    TextView tv_assign_location = ((TextView) infoWindow.findViewById(R.id.tv_assign_location));
                    TextView tv_dev_app_info = ((TextView) infoWindow.findViewById(R.id.tv_dev_app_info));
                    TextView tv_status = ((TextView) infoWindow.findViewById(R.id.tv_status));
                    ImageView imageView = ((ImageView) infoWindow.findViewById(R.id.img_promoter));
                    ImageView img_arrow = ((ImageView) infoWindow.findViewById(R.id.img_arrow));

                    tv_promoter_name.setMaxLines(1);
                    tv_promoter_name.setVisibility(View.VISIBLE);
                    tv_project_name.setVisibility(View.VISIBLE);
                    tv_date.setVisibility(View.VISIBLE);
                    tv_assign_location.setVisibility(View.VISIBLE);
                    tv_dev_app_info.setVisibility(View.VISIBLE);
                    tv_status.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.VISIBLE);
                    img_arrow.setVisibility(View.VISIBLE);

                    // The placeholder is shown first so a previous marker's photo is not drawn for
                    // this one.
                    if (show_again) {
                        imageView.setImageResource(R.drawable.mno_image);
                    }

                    // The map draws the info window as a still image, so the photo arriving later
                    // is not seen until the window is shown again.
                    if (in.getAssignee().getImage_url() != null) {
                        ImageLoader.getInstance().displayImage(in.getAssignee().getImage_url(), imageView, options, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                // show_again is cleared before redrawing, so the second draw keeps
                                // the cached photo and does not trigger another redraw.
                                if (show_again) {
                                    show_again = false;
                                    tapped_marker.showInfoWindow();
                                }
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                            }
                        });
                        // getDimension gives pixels for the current density, used as they are.
                        imageView.getLayoutParams().height = (int) getActivity().getResources().getDimension(R.dimen.max_size_project_app_photo);
                        imageView.getLayoutParams().width = (int) getActivity().getResources().getDimension(R.dimen.max_size_project_app_photo);
                    } else {
                        imageView.setImageResource(R.drawable.mno_image);
                    }
                    tv_promoter_name.setText(in.getAssignee().getFirst_name() + " " + in.getAssignee().getLast_name());
                    tv_project_name.setText(in.getProject().getName());
                    String hour = ApiUtils.intToTime(Integer.valueOf(in.getProject().getStart_time()));
                    String timeFinal = hour + getString(R.string.start_end_time) + " " + ApiUtils.intToTime(Integer.valueOf(in.getProject().getEnd_time()).intValue());
                    String start_date = ApiUtils.stringToSmallDate(in.getProject().getStart_date());
                    String end_date = ApiUtils.stringToSmallDate(in.getProject().getEnd_date());
                    String dateFinal = start_date + " " + getString(R.string.start_end_time) + " " + end_date;
                    tv_date.setText
                            (
                                    "lat: " +
                                            in.getLat() +
                                            " lon: " +
                                            in.getLon()
                            );
                    String assigned_location = "";
                    // Finds the name of the check-in's assigned location among the loaded
                    // locations; it stays empty if none matches.
                    for (Location assign_l : locations) {
                        if (in.getLocation() == assign_l.getId()) {
                            assigned_location = assign_l.getName();
                            break;
                        }
                    }
                    tv_assign_location.setText(getResources().getString(R.string.assign_location) + "  " + assigned_location);
                    tv_dev_app_info.setText(getResources().getString(R.string.app_version_dev_info) + " " + in.getApp_version_dev_info());
                    // The status colour follows the same pin choice as the marker icon.
                    switch (getSourceId(in)) {
                        case R.drawable.location_green:
                            tv_status.setTextColor(getResources().getColor(R.color.green));
                            break;
                        case R.drawable.location_red:
                            tv_status.setTextColor(getResources().getColor(R.color.red));
                            break;
                        case R.drawable.location_yellow:
                            tv_status.setTextColor(getResources().getColor(R.color.yellow));
                            break;
                    }
                    tv_status.setText(ServiceUtils.getNormalStatus(in.getStatus()));
                    mapWrapperLayout.setMarkerWithInfoWindow(marker, infoWindow);
                    return infoWindow;
                } else if (location != null) {
                    infoButtonListener.setMarker(marker);
                    TextView tv_promoter_name = ((TextView) infoWindow.findViewById(R.id.tv_promoter_name));
                    TextView tv_project_name = ((TextView) infoWindow.findViewById(R.id.tv_project_name));
                    TextView tv_date = ((TextView) infoWindow.findViewById(R.id.tv_date));
                    TextView tv_status = ((TextView) infoWindow.findViewById(R.id.tv_status));
                    ImageView imageView = ((ImageView) infoWindow.findViewById(R.id.img_promoter));
                    ImageView img_arrow = ((ImageView) infoWindow.findViewById(R.id.img_arrow));
                    TextView tv_assign_location = ((TextView) infoWindow.findViewById(R.id.tv_assign_location));
                    TextView tv_dev_app_info = ((TextView) infoWindow.findViewById(R.id.tv_dev_app_info));

                    tv_promoter_name.setVisibility(View.VISIBLE);
                    tv_project_name.setVisibility(View.GONE);
                    tv_date.setVisibility(View.GONE);
                    tv_status.setVisibility(View.GONE);
                    imageView.setVisibility(View.GONE);
                    img_arrow.setVisibility(View.GONE);
                    tv_assign_location.setVisibility(View.GONE);
                    tv_dev_app_info.setVisibility(View.GONE);

                    tv_promoter_name.setMaxLines(5);
                    tv_promoter_name.setText(location.getName());
                    mapWrapperLayout.setMarkerWithInfoWindow(marker, infoWindow);
                    return infoWindow;
                }
            }
            return null;
        }
    }
}
