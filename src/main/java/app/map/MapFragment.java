/*
 * Shows camera points on a Mapbox map and in a RecyclerView list, both backed by the one markers
 * list, and lets the user select and vote on them. Once the map is ready, the street style loads,
 * map listeners are registered, the camera may move to the last known location, and then
 * loadMarkers fetches points for the stored country, drops ones already voted on, sorts them by
 * distance when a location is known and calls updateMarkers to rebuild the GeoJSON source. Taps on
 * the map and on list rows both end in selectMarker, which animates the camera and binds the info
 * window. The markerSelected and infoWindowShown flags tie that window's visibility to camera idle
 * and move events.
 */
package app.map;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.radar.ParcelableLatLng;

import com.quatedor.radar.speedcam.InfoActivity;
import com.quatedor.radar.speedcam.MainActivity;
import com.quatedor.radar.speedcam.RadarHelper;
import com.quatedor.radar.speedcam.mapbox.R;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import cn.pedant.SweetAlert.SweetAlertDialog;
import geo.GeoUtils;
import app.mapmarker.InfoWindowBinder;
import app.mapmarker.MapIconLoader;
import app.radar.BearingMarker;
import app.radar.MainFragment;
import app.radar.vote.SocialsMapTask;
import app.radar2.CameraPoint;
import app.radar2.RadarRepository;

public class MapFragment extends MainFragment implements OnMapReadyCallback, MarkerAdapter.OnResultListener {

    /**
     * Shared by reference with the adapter. Entries are replaced by each fetch and removed one at
     * a time after a vote.
     */
    private final List<CameraPoint> markers = new ArrayList<>();
    /**
     * Created in onCreateView over the markers list; it reports row taps and votes back through
     * onItemAction.
     */
    private MarkerAdapter adapter;
    /**
     * Either the vertical or the horizontal list from the layout, picked by orientation in
     * onCreateView.
     */
    private RecyclerView recyclerView;
    private MapView mapView;
    /**
     * Null until onMapReady, which is why the satellite toggle checks it before use.
     */
    private MapboxMap mapboxMap;
    /**
     * The satellite toggle compares currentStyle against defaultStyle to decide which style to
     * load next; both are first set in onMapReady.
     */
    private String defaultStyle, currentStyle;
    /**
     * Last fix from the fused location provider; while null, loadMarkers keeps the fetched order
     * instead of sorting by distance.
     */
    private Location lastLocation;

    /**
     * markerSelected is set by selectMarker and consumed when the camera goes idle to show the
     * info window; infoWindowShown lets the next camera move hide it again.
     */
    private boolean markerSelected, infoWindowShown;
    /**
     * Created in onCreateView; it loads the user's votes, fetches radars, records votes and is
     * cancelled in onDestroyView.
     */
    private RadarRepository markerStore;

    /**
     * Filled by infoWindowHelper.bindInfoWindow; its visibility is driven only by the camera
     * listeners registered in onMapReady.
     */
    private View infoWindow;

    /**
     * One binder reused for every selection; selectMarker replaces its listener each time.
     */
    private InfoWindowBinder infoWindowHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        infoWindowHelper = new InfoWindowBinder(getContext());
        // Without this the fragment's onCreateOptionsMenu is never called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.help, menu);

        // The help menu resource is shared, so the items that do not apply to this screen are
        // hidden here.
        menu.findItem(R.id.action_remove).setVisible(false);
        menu.findItem(R.id.action_add).setVisible(false);
        menu.findItem(R.id.action_ok).setVisible(false);
        menu.findItem(R.id.action_help).setVisible(true);
        menu.findItem(R.id.action_help).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                openInfoActivity();
                // Returning false leaves the click unconsumed, so normal menu item handling still
                // runs after this listener.
                return false;
            }
        });
        menu.findItem(R.id.action_satellite).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (mapboxMap != null) {
                    // Example: from the streets style this picks the satellite-streets style; from
                    // any other style it goes back to defaultStyle.
                    currentStyle = (currentStyle.equals(defaultStyle)) ? "mapbox://styles/mapbox/satellite-streets-v11" : defaultStyle;
                    // Loading a new style drops sources, layers and images added at runtime, so
                    // the callback re-enables the location component and updateMarkers finds no
                    // "markers" source and rebuilds it.
                    mapboxMap.setStyle(currentStyle, new Style.OnStyleLoaded() {
                        @SuppressWarnings({"MissingPermission"})
                        @Override
                        public void onStyleLoaded(Style style) {
                            if (RadarHelper.hasLocationPermission(getContext(), true)) {
                                enableLocationComponent(style);
                            }
                            updateMarkers();
                        }
                    });
                }
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_user, container, false);

        // The layout holds both a vertical and a horizontal list; only the one for the current
        // orientation is used.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        } else {
            recyclerView = (RecyclerView) view.findViewById(R.id.recyclerViewHorizontal);
        }

        recyclerView.setVisibility(View.VISIBLE);

        infoWindow = view.findViewById(R.id.info_window_marker);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);

        // The adapter gets the same list instance, so later in-place changes to markers are what
        // it displays after a notify call.
        adapter = new MarkerAdapter(markers, getContext(), this);
        recyclerView.setAdapter(adapter);

        markerStore = new RadarRepository(getContext());
        // Votes are loaded here, before any fetch starts, because loadMarkers filters fetched
        // points against getVotedRadars.
        markerStore.loadVotes();

        mapView = (MapView) view.findViewById(R.id.mapView);
        // MapView needs the fragment's lifecycle calls forwarded; onCreate must get the saved
        // state before the map is requested.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        return view;
    }

    /**
     * Cancels a pending radar download when the view goes away, since its callback updates this
     * view's list, map and dialog.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (markerStore != null) {
            markerStore.cancelDownload();
        }
    }

    @Override
    public void onMapReady(MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;

        defaultStyle = "mapbox://styles/mapbox/streets-v11";
        currentStyle = "mapbox://styles/mapbox/streets-v11";

        mapboxMap.setStyle("mapbox://styles/mapbox/streets-v11", new Style.OnStyleLoaded() {
            @SuppressWarnings({"MissingPermission"})
            @Override
            public void onStyleLoaded(Style style) {
                mapboxMap.addOnMapClickListener(new MapboxMap.OnMapClickListener() {
                    @Override
                    public boolean onMapClick(LatLng latLng) {
                        // The tapped coordinate is turned into a screen point for the
                        // rendered-feature query; returning true consumes the click when a marker
                        // was hit.
                        return findMarkerAt(mapboxMap.getProjection().toScreenLocation(latLng));
                    }
                });
                mapboxMap.addOnCameraIdleListener(new MapboxMap.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {
                        // Fires when selectMarker's camera animation ends, so the info window
                        // appears only once the map has centred on the marker.
                        if (markerSelected) {
                            markerSelected = false;
                            infoWindow.setVisibility(View.VISIBLE);
                            infoWindowShown = true;
                        }
                    }
                });
                mapboxMap.addOnCameraMoveStartedListener(new MapboxMap.OnCameraMoveStartedListener() {
                    @Override
                    public void onCameraMoveStarted(int i) {
                        // Any camera move, such as the user panning, hides a shown info window.
                        if (infoWindowShown) {
                            infoWindow.setVisibility(View.GONE);
                            infoWindowShown = false;
                        }
                    }
                });
                mapboxMap.addOnCameraMoveCancelListener(new MapboxMap.OnCameraMoveCanceledListener() {
                    @Override
                    public void onCameraMoveCanceled() {
                        // An interrupted animation drops the pending selection so the window is
                        // not shown on the next idle.
                        markerSelected = false;
                        infoWindow.setVisibility(View.GONE);
                        infoWindowShown = false;
                    }
                });
                // loadMarkers runs in the completion handler whether or not a fix came back, so
                // the list still loads without a location; without permission it loads at once and
                // stays unsorted.
                if (RadarHelper.hasLocationPermission(getContext(), true)) {
                    enableLocationComponent(style);
                    LocationServices.getFusedLocationProviderClient(getContext()).getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
                        @Override
                        public void onComplete(Task<Location> task) {
                            if (task.isSuccessful()) {
                                lastLocation = task.getResult();
                                if (lastLocation != null) {
                                    MainActivity mainActivity = (MainActivity) getActivity();
                                    if (mainActivity != null) {
                                        mainActivity.setLastLocation(lastLocation);
                                    }
                                    // Centres on the fix at zoom 13 with no tilt.
                                    CameraPosition position = new CameraPosition.Builder()
                                            .target(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()))
                                            .zoom(13)
                                            .tilt(0)
                                            .build();
                                    mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
                                }
                            }
                            loadMarkers();
                        }
                    });
                } else {
                    loadMarkers();
                }
            }
        });
    }

    /**
     * Turns every CameraPoint into a GeoJSON feature and pushes them to the "markers" source,
     * creating images, source and symbol layer on the first call for a style and only swapping
     * data later. It returns early while no style is loaded, in which case the list is not
     * notified either.
     */
    private void updateMarkers() {
        Style style = mapboxMap.getStyle();
        if (style == null) {
            return;
        }
        List<Feature> features = new ArrayList<>();
        MapIconLoader iconLoader = new MapIconLoader(getContext());
        for (CameraPoint point : markers) {
            double latitude = point.getLatitude();
            double longitude = point.getLongitude();
            // Point.fromLngLat takes longitude first, unlike the LatLng constructor used
            // elsewhere.
            Feature feature = Feature.fromGeometry(Point.fromLngLat(longitude, latitude));
            String icon = iconLoader.getIconName(point);
            feature.addStringProperty("icon", icon);
            feature.addNumberProperty("type", point.getType());

            // Coordinates are copied into properties so findMarkerAt can match a tapped feature
            // back to its list entry.
            feature.addNumberProperty("lat", point.getLatitude());
            feature.addNumberProperty("lon", point.getLongitude());

            features.add(feature);
        }

        // The source is missing on the first call and after every style switch.
        GeoJsonSource source = (GeoJsonSource) style.getSource("markers");
        if (source == null) {
            iconLoader.addMapImages(style, false);
            style.addSource(new GeoJsonSource("markers", FeatureCollection.fromFeatures(features)));
            SymbolLayer layer = new SymbolLayer("unclustered-points", "markers");
            // The icon's bottom edge sits on the coordinate, the image name comes from each
            // feature's "icon" property, and overlap is allowed so nearby points are not hidden.
            layer.setProperties(PropertyFactory.iconAnchor("bottom"),
                    PropertyFactory.iconImage(Expression.get("icon")),
                    PropertyFactory.iconAllowOverlap(Boolean.TRUE));
            style.addLayer(layer);
        } else {
            source.setGeoJson(FeatureCollection.fromFeatures(features));
        }

        adapter.notifyDataSetChanged();
        updateEmptyView();
    }

    private void updateEmptyView() {
        // The list is hidden when there are no markers.
        recyclerView.setVisibility(markers.size() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Must run after each style load because activation is bound to that style; callers check
     * location permission first.
     */
    @SuppressLint("MissingPermission")
    private void enableLocationComponent(Style loadedMapStyle) {
        LocationComponent locationComponent = mapboxMap.getLocationComponent();
        locationComponent.activateLocationComponent(LocationComponentActivationOptions.builder(getContext(), loadedMapStyle).build());
        locationComponent.setLocationComponentEnabled(true);
        // tracking camera mode
        locationComponent.setCameraMode(24);
        // GPS render mode
        locationComponent.setRenderMode(18);
    }

    /**
     * Shows a cancelable progress dialog, fetches radars for the "country" preference (default
     * "0") and, in the callback, filters, replaces, sorts and renders the list before dismissing
     * the dialog.
     */
    private void loadMarkers() {
        final SweetAlertDialog dialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.PROGRESS_TYPE);
        dialog.setTitleText(getString(R.string.loading));
        dialog.show();
        dialog.setCancelable(true);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String country = prefs.getString("country", "0");
        markerStore.fetchRadars(country, 3, new RadarRepository.RadarsCallback() {
            @Override
            public void onRadars(List<CameraPoint> cameraPoints) {
                // drop radars the user has already voted on
                List<CameraPoint> forRemove = new ArrayList<>();
                // Points match a vote only on exactly equal latitude and longitude; if several
                // fetched points share those coordinates, all of them are dropped.
                for (CameraPoint votedRadar : markerStore.getVotedRadars()) {
                    for (CameraPoint radar : cameraPoints) {
                        if (radar.getLongitude() == votedRadar.getLongitude() && radar.getLatitude() == votedRadar.getLatitude()) {
                            forRemove.add(radar);
                        }
                    }
                }
                cameraPoints.removeAll(forRemove);

                // Contents are replaced in place because the adapter holds this same list
                // instance.
                markers.clear();
                markers.addAll(cameraPoints);

                if (lastLocation != null) {
                    // Ascending by GeoUtils.distance from the last fix, so index 0 is the nearest
                    // point.
                    Collections.sort(markers, new Comparator<CameraPoint>() {
                        @Override
                        public int compare(CameraPoint o1, CameraPoint o2) {
                            return Double.valueOf(GeoUtils.distance(new ParcelableLatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), new ParcelableLatLng(o1.getLatitude(), o1.getLongitude()))).compareTo(Double.valueOf(GeoUtils.distance(new ParcelableLatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), new ParcelableLatLng(o2.getLatitude(), o2.getLongitude()))));
                        }
                    });
                }
                updateMarkers();
                adapter.notifyDataSetChanged();

                // dismiss can throw IllegalArgumentException once the dialog's window is detached,
                // for example after leaving the screen; it is logged and ignored.
                try {
                    dialog.dismiss();
                } catch (IllegalArgumentException iae) {
                    iae.printStackTrace();
                }

                // The preference defaults to true, so the help screen opens after the first
                // completed load only; the flag is cleared before opening it.
                if (prefs.getBoolean("otheruserhelp", true)) {
                    prefs.edit().putBoolean("otheruserhelp", false).apply();
                    openInfoActivity();
                }
            }
        });
    }

    /**
     * Takes the first rendered feature in the marker layer under the screen point and selects the
     * first list entry with exactly the same latitude and longitude. It returns true whenever a
     * feature was hit, even if no entry matched.
     */
    private boolean findMarkerAt(PointF screenPoint) {
        List<Feature> features = mapboxMap.queryRenderedFeatures(screenPoint, "unclustered-points");
        if (!features.isEmpty()) {
            Feature feature = features.get(0);
            if (feature.geometry() instanceof Point) {
                // The coordinates were stored with addNumberProperty from doubles, so the cast to
                // Double holds.
                double lat = ((Double) feature.getNumberProperty("lat")).doubleValue();
                double lon = ((Double) feature.getNumberProperty("lon")).doubleValue();

                for (CameraPoint mapObject : markers) {
                    if (mapObject.getLatitude() == lat && mapObject.getLongitude() == lon) {
                        int index = markers.indexOf(mapObject);

                        // The list scrolls to the row and highlights it before the camera moves to
                        // the marker.
                        recyclerView.smoothScrollToPosition(index);
                        adapter.setSelectedPosition(index);
                        adapter.notifyItemChanged(index);
                        selectMarker(mapObject, index);
                        break;
                    }
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Action 0 selects the row's marker; any other action is a vote, which needs a login. Then 1
     * also raises and -1 lowers the social count, the point is removed and the next one is
     * selected. Example: with 5 markers, voting on position 2 leaves 4 and selects the one that
     * was at 3; voting on position 4 leaves nothing to select.
     */
    @Override
    public void onItemAction(final int position, int action) {
        final CameraPoint marker = markers.get(position);
        if (action == 0) {
            selectMarker(marker, position);
            adapter.notifyItemChanged(position);
        } else {
            if (!((MainActivity) getActivity()).requireLogin(getString(R.string.nav_review))) {
                return;
            }
            markerStore.voteRadar(marker, action);
            if (action == 1) {
                new SocialsMapTask(getActivity()).increaseCount(marker.getLatitude(), marker.getLongitude(), marker.getName(), marker.getType(), 0, 0, null);
            } else if (action == -1) {
                new SocialsMapTask(getActivity()).decreaseCount(marker.getLatitude(), marker.getLongitude(), marker.getName(), marker.getType(), 0, 0, null);
            }

            markers.remove(position);
            adapter.notifyItemRemoved(position);
            // Rows after the removed one rebind so they report their shifted positions.
            adapter.notifyItemRangeChanged(position, markers.size());

            // The info window may still describe the removed marker, so its lookup is cancelled
            // before the next one is selected.
            infoWindowHelper.cancelGeocode();
            // Selects whatever point moved into the removed slot, if any remains.
            if (markers.size() > position) {
                selectMarker(markers.get(position), position);
            }

            ((MainActivity) getActivity()).addPoints(1);
            // Rebuilds the map source so the voted point disappears from the map too.
            updateMarkers();
        }
    }

    private void selectMarker(CameraPoint marker, final int index) {
        // Set before the animation so the camera idle listener shows the info window when it ends.
        markerSelected = true;
        mapboxMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(marker.getLatitude(), marker.getLongitude())));
        infoWindowHelper.setListener(new InfoWindowBinder.InfoWindowListener() {
            @Override
            public void onAddressResolved(Address address) {
                // The list may have shrunk by the time the address resolves, so the captured index
                // is checked against the item count.
                if (index < adapter.getItemCount()) {
                    adapter.notifyItemChanged(index);
                }
            }
        });
        infoWindowHelper.bindInfoWindow(infoWindow, marker, false);
        // The marker's bearing is applied to the map after the window is bound.
        BearingMarker.updateBearing(marker, mapboxMap);
    }

    private void openInfoActivity() {
        try {
            // Opens the help screen with title, text and type 2 as extras; exceptions are only
            // logged, such as when the fragment is not attached.
            Intent intent = new Intent(getActivity(), InfoActivity.class);
            intent.putExtra("bundletitle", getResources().getString(R.string.otherTitle));
            intent.putExtra("bundletext", getString(R.string.otherText));
            intent.putExtra("bundletype", 2);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Forwards the fragment's start to MapView as its lifecycle requires.
        mapView.onStart();
    }
}
