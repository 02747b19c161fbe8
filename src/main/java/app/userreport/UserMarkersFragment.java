/*
 * Shows the user's own reported points on a Mapbox map and in a list, and lets the user add,
 * rotate, submit and delete them. The markers list feeds both the map's GeoJSON source and the
 * RecyclerView adapter, so each change to it is followed by refreshMarkersSource and adapter
 * notifications. Setup runs onCreateView, then onMapReady, then StyleLoadedListener, which
 * registers this package's listener classes; those reach private state through the static
 * accessors at the end. Adding passes through a send-point dialog and onActivityResult, which
 * builds a typed point and sends it through the direction dialog into addMarker.
 */
package app.userreport;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.mapmarker.InfoWindowBinder;
import app.mapmarker.MapIconLoader;
import app.radar.BearingMarker;
import app.radar.MainFragment;
import app.radar.vote.SocialsMapTask;
import app.radar2.CameraPoint;
import app.radar2.RadarRepository;

import com.quatedor.radar.speedcam.Dialog.SendPointDialogActivity;
import com.quatedor.radar.speedcam.InfoActivity;
import com.quatedor.radar.speedcam.MainActivity;
import com.quatedor.radar.speedcam.RadarHelper;
import com.quatedor.radar.speedcam.ReportAndCheck.DialogReportAndCheck;
import com.quatedor.radar.speedcam.SpeedDialog.SpeedDialogActivity;
import com.quatedor.radar.speedcam.mapbox.R;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.ArrayList;
import java.util.List;

import cn.pedant.SweetAlert.SweetAlertDialog;

public class UserMarkersFragment extends MainFragment implements UserMarkerAdapter.OnItemClickListener, OnMapReadyCallback {
    /**
     * Single list behind both the map features and the list rows. loadMarkers clears and refills
     * it, addMarker appends to it, and the delete confirmation removes from it.
     */
    private final List<CameraPoint> markers = new ArrayList<>();
    private RecyclerView recyclerView;
    private UserMarkerAdapter markerAdapter;
    private RadarRepository markerRepository;
    private SweetAlertDialog loadingDialog;
    /**
     * The point that the menu, rotate buttons and dialogs act on. It is set by a long press, the
     * ok item, a map tap, a list tap, the direction dialog or selectMarker, and is null until one
     * of those runs.
     */
    private CameraPoint selectedMarker;
    private View infoWindowView;
    private InfoWindowBinder infoWindowHelper;
    /**
     * Set by selectMarker and consumed by the camera idle listener, which shows the info window
     * once the camera has settled on the selection.
     */
    private boolean hasSelectedMarker;
    /**
     * Set true by the idle listener when it shows the info window. The move-start listener hides
     * the window and clears the flag, and the cancel listener clears it too.
     */
    private boolean cameraMoving;
    private MapboxMap mapboxMap;
    private RelativeLayout buttonsLayout;
    private AppCompatImageButton submitButton;
    private ImageView addMarkerView;
    private MenuItem okItem, addItem, removeItem, helpItem;
    private Location currentLocation;
    /**
     * Highest positive-minus-negative vote count seen over loaded points. It is only ever raised,
     * never lowered, and sets both the own-marker limit in canAddMarker and the number shown by
     * openInfo.
     */
    private int maxVoteDifference = 0;
    /**
     * Read from the shrwp argument. Only when it is true can the code here make the submit button
     * visible.
     */
    private boolean shareMode;
    private MapView mapView;
    /**
     * Both URLs are set in onMapReady; the satellite item compares them to switch between the
     * streets style and the satellite style.
     */
    private String defaultStyleUrl;
    private String currentStyleUrl;

    /**
     * Redraws the bearing overlay of the selected point through BearingMarker after its direction
     * changes, and does nothing when no point is selected.
     */
    private void centerOnSelectedMarker() {
        if (selectedMarker != null) {
            BearingMarker.updateBearing(selectedMarker, mapboxMap);
        }
    }
    /**
     * Rebuilds the map's point features from markers. It needs mapboxMap, so it can only run after
     * onMapReady, and it returns without effect while the map has no style. It also notifies the
     * adapter and updates the list's visibility, so callers get both views refreshed.
     */
    private void refreshMarkersSource() {
        Style style = mapboxMap.getStyle();
        if (style == null) return;

        List<Feature> features = new ArrayList<>();
        MapIconLoader iconLoader = new MapIconLoader(getContext());

        for (CameraPoint p : markers) {
            // GeoJSON points take longitude first. Each feature carries its icon name for the
            // layer's icon expression, plus the lat and lon that handleMapTap compares to find the
            // CameraPoint again.
            Feature f = Feature.fromGeometry(Point.fromLngLat(p.getLongitude(), p.getLatitude()));
            f.addStringProperty("icon", iconLoader.getIconName(p));
            f.addNumberProperty("type", p.getType());
            f.addNumberProperty("lat", p.getLatitude());
            f.addNumberProperty("lon", p.getLongitude());
            features.add(f);
        }

        // A freshly loaded style has no markers source, so the first call after a style load
        // registers the icon images, the source and the symbol layer. Later calls only replace the
        // source data.
        GeoJsonSource source = (GeoJsonSource) style.getSource("markers");
        if (source == null) {
            iconLoader.addMapImages(style, false);

            style.addSource(new GeoJsonSource("markers",
                    FeatureCollection.fromFeatures(features)));

            // handleMapTap passes this layer id to queryRenderedFeatures, so renaming it here
            // stops tap selection from finding any feature.
            Layer symbolImageLayer = new SymbolLayer("unclustered-points", "markers");
            // The icon's bottom edge is anchored on the coordinate, its image name comes from each
            // feature's icon property, and overlapping icons are all drawn rather than some being
            // hidden by collision.
            symbolImageLayer.setProperties(
                    com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconAnchor("bottom"),
                    com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconImage(Expression.get("icon")),
                    com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconAllowOverlap(true)
            );

            style.addLayer(symbolImageLayer);
        } else {
            source.setGeoJson(FeatureCollection.fromFeatures(features));
        }

        markerAdapter.notifyDataSetChanged();
        updateEmptyView();
    }

    /**
     * Appends a finished point, uploading it first only when saveOnline is true. The direction
     * dialog passes false on the branch that opens the rotate buttons, whose ok button uploads the
     * point later with the chosen direction.
     */
    private void addMarker(CameraPoint cameraPoint, boolean saveOnline) {
        if (saveOnline) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            // The country preference is stored as a string defaulting to "0" and parsed here; a
            // non-numeric value throws NumberFormatException.
            int radarcountry = Integer.parseInt(prefs.getString("country", "0"));
            new SocialsMapTask(getContext()).uploadSpeed(cameraPoint.getLatitude(), cameraPoint.getLongitude(),
                    cameraPoint.getTitle(), cameraPoint.getType(),
                    radarcountry, cameraPoint.getSpeed(), cameraPoint.getDirection());
        }

        markers.add(cameraPoint);
        refreshMarkersSource();

        // Records vote state 10 for the new point. updateSubmitVisibility hides the submit button
        // only for state 20, so a fresh point can still show it in share mode.
        markerRepository.voteRadar(cameraPoint, 10);

        // The new point is the last element, so markers.size() - 1 is its index; for example, with
        // 3 points before the add, the new one sits at 3.
        markerAdapter.notifyItemInserted(markers.size() - 1);
        selectMarker(cameraPoint, markers.size() - 1);
    }

    /**
     * Gate for both add paths. It fails when the activity's login check fails, when the country is
     * not eligible (after an error dialog), or when the own-marker limit is reached (after a
     * warning). The host activity is cast to MainActivity.
     */
    private boolean canAddMarker() {
        if (((MainActivity) getActivity()).checkLogin(getString(R.string.nav_myradars))) {
            RadarHelper rh = new RadarHelper(getContext());
            if (!rh.isCountryEligible()) {
                showNoSameCountryDialog(rh.getCountryName());
                return false;
            }

            // The number of own markers allowed grows with maxVoteDifference
            int maxAllowed = maxVoteDifference >= 20 ? 25 : (maxVoteDifference >= 10 ? 15 : 10);
            // Example: maxVoteDifference 12 falls in the 10 to 19 band, giving a limit of 15; 20 or more
            // gives 25.
            if (markers.size() < maxAllowed) return true;

            // Reached only when the user is logged in and eligible but at or over the limit; for
            // example, 15 points with a limit of 15 shows this warning.
            new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(getString(R.string.manyradarstitle))
                    .setContentText(getString(R.string.manyradarbody))
                    .show();
        }
        return false;
    }


    /**
     * Asks whether the new point covers one direction or both. It stores the point as
     * selectedMarker first, because the click handlers read it back through the accessor. Confirm
     * sets direction 99, shows the rotate buttons, locks rotation and scrolling, zooms to 17 on
     * the point and adds it without uploading; the ok button uploads it later. Cancel sets
     * direction 0, then adds and uploads the point at once.
     */
    private void showDirectionDialog(final CameraPoint selectedMarker) {
        this.selectedMarker = selectedMarker;
        new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE)
                .setTitleText(getString(R.string.direction_choose))
                .setContentText(getString(R.string.report_text_dialog))
                .setCancelText(getString(R.string.report_bothsenses))
                .setConfirmText(getString(R.string.report_singlesens))
                .showCancelButton(true).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override public void onClick(SweetAlertDialog dialog) {
                getSelectedMarker(UserMarkersFragment.this).setDirection(99);
                dialog.dismissWithAnimation();
                showButtonsStatic(UserMarkersFragment.this);
                // Rotation and scrolling stay off until the ok button in setupReportButtons or a
                // deletion turns them back on, so the view stays on the point while the rotate
                // buttons are used.
                getMapboxMap(UserMarkersFragment.this).getUiSettings().setRotateGesturesEnabled(false);
                getMapboxMap(UserMarkersFragment.this).getUiSettings().setScrollGesturesEnabled(false);
                getMapboxMap(UserMarkersFragment.this).animateCamera(
                        com.mapbox.mapboxsdk.camera.CameraUpdateFactory.newLatLngZoom(
                                getSelectedMarker(UserMarkersFragment.this).getLatLng(), 17));
                addMarkerStatic(UserMarkersFragment.this, getSelectedMarker(UserMarkersFragment.this), false);
            }
        }).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override public void onClick(SweetAlertDialog dialog) {
                getSelectedMarker(UserMarkersFragment.this).setDirection(0);
                dialog.dismissWithAnimation();
                addMarkerStatic(UserMarkersFragment.this, getSelectedMarker(UserMarkersFragment.this), true);
            }
        }).show();
    }


    /**
     * The list is hidden when there are no points and shown otherwise.
     */
    private void updateEmptyView() {
        recyclerView.setVisibility(markers.size() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Activates the map's location component for the given style, then enables it and sets its
     * camera and render modes only if fine or coarse location permission is granted. Activation
     * itself runs without that check.
     */
    private void enableLocationComponent(Style loadedMapStyle) {
        LocationComponent locationComponent = mapboxMap.getLocationComponent();

        locationComponent.activateLocationComponent(LocationComponentActivationOptions.builder(getContext(), loadedMapStyle).build());

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            locationComponent.setLocationComponentEnabled(true);
            locationComponent.setCameraMode(24);
            locationComponent.setRenderMode(18);
        }
    }

    /**
     * Reloads the user's points from the repository behind a cancelable progress dialog. Any
     * earlier dialog is dismissed first, so repeated loads do not stack dialogs. The country
     * preference string and the constant 2 go to fetchRadars, and the callback fills markers and
     * positions the camera.
     */
    private void loadMarkers() {
        markers.clear();

        if (loadingDialog != null) loadingDialog.dismiss();

        loadingDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.PROGRESS_TYPE)
                .setTitleText(getString(R.string.loading));
        loadingDialog.show();
        loadingDialog.setCancelable(true);

        final SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String radarcountry = prfs.getString("country", "0");

        // The callback adds the loaded points, raises maxVoteDifference and moves the camera. A single
        // marker gets zoom 12; several get bounds with 300 padding.
        markerRepository.fetchRadars(radarcountry, 2, new RadarRepository.RadarsCallback() {
            @Override
            public void onRadars(List<CameraPoint> result) {
                try {
                    markers.addAll(result);

                    if (!markers.isEmpty()) {
                        // Start values begin at 90 and 180 and finish values at 0, and all are
                        // compared by absolute value. Start values keep the coordinate nearest
                        // zero, finish values the one farthest from zero. For example, points at
                        // (40.1, -3.2) and (40.5, -3.7) give latstart 40.1, latfinish 40.5,
                        // lonstart -3.2 and lonfinish -3.7.
                        double latstart = 90, lonstart = 180;
                        double latfinish = 0, lonfinish = 0;

                        for (CameraPoint point : markers) {
                            // Example: 14 positive and 3 negative votes give 11, which raises
                            // maxVoteDifference to 11 if it was lower.
                            int voteDifference = point.getPositiveVotes() - point.getNegativeVotes();
                            int type = point.getType();
                            if (voteDifference > getMaxVoteDifference(UserMarkersFragment.this)) {
                                setMaxVoteDifference(UserMarkersFragment.this, voteDifference);
                            }
                            // Types below 4 still count towards maxVoteDifference but are left out of the
                            // bounds.
                            if (type < 4) continue;

                            if (Math.abs(latstart) > Math.abs(point.getLatLng().getLatitude()))
                                latstart = point.getLatLng().getLatitude();
                            if (Math.abs(latfinish) < Math.abs(point.getLatLng().getLatitude()))
                                latfinish = point.getLatLng().getLatitude();
                            if (Math.abs(lonstart) > Math.abs(point.getLatLng().getLongitude()))
                                lonstart = point.getLatLng().getLongitude();
                            if (Math.abs(lonfinish) < Math.abs(point.getLatLng().getLongitude()))
                                lonfinish = point.getLatLng().getLongitude();

                            // The map source is rebuilt from the whole list each time a point of
                            // type 4 or more is reached, not once after the loop.
                            if (getMapboxMap(UserMarkersFragment.this) != null) {
                                refreshMarkersSourceStatic(UserMarkersFragment.this);
                            }
                        }

                        // A single point, whatever its type, centres the camera on itself
                        // directly, and the bounds are not used.
                        if (markers.size() == 1) {
                            LatLng ln = new LatLng(markers.get(0).getLatitude(), markers.get(0).getLongitude());
                            getMapboxMap(UserMarkersFragment.this).animateCamera(
                                    com.mapbox.mapboxsdk.camera.CameraUpdateFactory.newLatLngZoom(ln, 12));
                        } else {
                            try {
                                // The camera moves only when every bound is non-zero, lonstart is
                                // greater than lonfinish and latstart is less than latfinish;
                                // otherwise it stays where it is. In the example above, -3.2 >
                                // -3.7 and 40.1 < 40.5 both pass, so from(north 40.5, east -3.2,
                                // south 40.1, west -3.7) is built. If every point has type below
                                // 4, latfinish stays 0 and no move happens.
                                if (latfinish != 0 && lonfinish != 0 && lonstart != 0
                                        && latstart != 0 && lonstart > lonfinish
                                        && latstart < latfinish) {
                                    if (getMapboxMap(UserMarkersFragment.this) != null) {
                                        com.mapbox.mapboxsdk.geometry.LatLngBounds latLngBounds =
                                                com.mapbox.mapboxsdk.geometry.LatLngBounds.from(
                                                        latfinish, lonstart, latstart, lonfinish);
                                        getMapboxMap(UserMarkersFragment.this).animateCamera(
                                                com.mapbox.mapboxsdk.camera.CameraUpdateFactory.newLatLngBounds(latLngBounds, 300));
                                    }
                                }
                            } catch (IllegalStateException e) {
                                getCurrentLocation(UserMarkersFragment.this);
                            }
                        }
                    } else {
                        // With no points loaded the camera is not moved.
                        if (getMapboxMap(UserMarkersFragment.this) != null) {
                            getCurrentLocation(UserMarkersFragment.this);
                        }
                    }
                    // Dismissing a dialog whose window is no longer attached throws
                    // IllegalArgumentException, which is logged instead of ending the callback.
                    try {
                        if (getLoadingDialog(UserMarkersFragment.this) != null) {
                            getLoadingDialog(UserMarkersFragment.this).dismiss();
                        }
                    } catch (IllegalArgumentException ex) {
                        ex.printStackTrace();
                    }

                    // The firstuserhelp flag, true by default, is cleared before the help screen
                    // opens, so the help opens only on the first load that reaches this point.
                    if (prfs.getBoolean("firstuserhelp", true)) {
                        prfs.edit().putBoolean("firstuserhelp", false).apply();
                        openInfoStatic(UserMarkersFragment.this);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                // Runs after the try above whether or not it finished, so the progress dialog is
                // closed even when a NullPointerException cut the block short.
                try {
                    if (getLoadingDialog(UserMarkersFragment.this) != null) {
                        getLoadingDialog(UserMarkersFragment.this).dismiss();
                    }
                } catch (IllegalArgumentException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Finds the marker feature rendered at a screen point and selects the CameraPoint whose
     * coordinates equal that feature's lat and lon properties. It returns true whenever any
     * feature of the markers layer is hit, even if no list entry matches, which consumes the
     * click. A miss hides the submit button and returns false.
     */
    private boolean handleMapTap(PointF point) {
        List<Feature> hits = mapboxMap.queryRenderedFeatures(point, "unclustered-points");

        if (!hits.isEmpty()) {
            Feature feature = hits.get(0);
            if (feature.geometry() instanceof Point) {
                // The values come from the lat and lon properties written in refreshMarkersSource
                // and are compared with == against each point; the first equal point is selected.
                double lat = (Double) feature.getNumberProperty("lat");
                double lon = (Double) feature.getNumberProperty("lon");
                for (CameraPoint p : markers) {
                    if (p.getLatitude() == lat && p.getLongitude() == lon) {
                        selectedMarker = p;
                        updateSubmitVisibility(p);
                        BearingMarker.updateBearing(selectedMarker, mapboxMap);
                        // The list is scrolled and the row marked before selectMarker, which sets
                        // the same position again and also moves the camera and binds the info
                        // window.
                        int index = markers.indexOf(p);
                        recyclerView.smoothScrollToPosition(index);
                        markerAdapter.setSelectedPosition(index);
                        markerAdapter.notifyItemChanged(index);
                        recyclerView.scrollToPosition(index);
                        selectMarker(selectedMarker, index);
                        break;
                    }
                }
            }
            return true;
        } else {
            submitButton.setVisibility(View.GONE);
            return false;
        }
    }

 /**
  * Opens the help screen with the current own-marker limit appended to its text, computed with the
  * same bands as canAddMarker; for example, maxVoteDifference 5 appends 10. Any exception while
  * starting the activity is logged and ignored.
  */
 private void openInfo() {
        int allowed = maxVoteDifference >= 20 ? 25 : (maxVoteDifference >= 10 ? 15 : 10);
        try {
            Intent intg = new Intent(getActivity(), InfoActivity.class);
            intg.putExtra("bundletitle", getResources().getString(R.string.myUsertitle));
            intg.putExtra("bundletext",
                    getString(R.string.myUsertext) + " " + allowed);
            intg.putExtra("bundletype", 1);
            startActivity(intg);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * Makes a point the selection. It moves the camera to the point, switches the menu to show
     * remove instead of help and add, fills the info window and highlights the list row. Setting
     * hasSelectedMarker lets the camera idle listener show the info window once this animation
     * ends.
     */
    private void selectMarker(CameraPoint camPoint, int position) {
        selectedMarker = camPoint;
        hasSelectedMarker = true;
        mapboxMap.animateCamera(
                com.mapbox.mapboxsdk.camera.CameraUpdateFactory.newLatLng(
                        new LatLng(camPoint.getLatitude(), camPoint.getLongitude())));
        removeItem.setVisible(true);
        helpItem.setVisible(false);
        addItem.setVisible(false);
        infoWindowHelper.setListener(new InfoWindowBinder.InfoWindowListener() {
            @Override public void onAddressResolved(Address address) {
                // The address lookup finishes later, when the list may have shrunk, so the row is
                // refreshed only if position is still a valid index; for example, position 4 is
                // skipped once only 3 rows remain.
                if (position < getMarkerAdapter(UserMarkersFragment.this).getItemCount()) {
                    getMarkerAdapter(UserMarkersFragment.this).notifyItemChanged(position);
                }
            }
        });

        infoWindowHelper.bindInfoWindow(infoWindowView, camPoint, false);
        markerAdapter.setSelectedPosition(position);
        recyclerView.scrollToPosition(position);
        updateSubmitVisibility(selectedMarker);
    }

    /**
     * The shrwp argument is read back as shareMode in onCreate; the key must match there.
     */
    public static UserMarkersFragment newInstance(boolean shrwp) {
        UserMarkersFragment f = new UserMarkersFragment();
        Bundle args = new Bundle();
        args.putBoolean("shrwp", shrwp);
        f.setArguments(args);
        return f;
    }

    /**
     * Error dialog with the country name appended directly to the message text.
     */
    private void showNoSameCountryDialog(final String countryName) {
        new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                .setTitleText(getString(R.string.nosamecountrytitle))
                .setContentText(getString(R.string.nosamecountrytext) + countryName)
                .show();
    }

    /**
     * Wires the rotate, ok and submit buttons. It must run inside onCreateView before any point is
     * selected, because submitButton is assigned here and is read by updateSubmitVisibility,
     * handleMapTap and the dialogs.
     */
    private void setupReportButtons(View view) {
        AppCompatImageButton left = view.findViewById(R.id.report_turn_left);
        AppCompatImageButton right = view.findViewById(R.id.report_turn_Right);
        submitButton = view.findViewById(R.id.submitRadar);
        buttonsLayout = view.findViewById(R.id.report_buttonsrotate);

        // Left and right change the selected point's direction by 10 with no wrap-around; for
        // example, 99 becomes 89 or 109, and 0 becomes -10. The bearing overlay is redrawn after
        // each press.
        left.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (getSelectedMarker(UserMarkersFragment.this) != null) {
                    getSelectedMarker(UserMarkersFragment.this).setDirection(getSelectedMarker(UserMarkersFragment.this).getDirection() - 10);
                    centerOnSelectedMarkerStatic(UserMarkersFragment.this);
                }
            }
        });
        right.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (getSelectedMarker(UserMarkersFragment.this) != null) {
                    getSelectedMarker(UserMarkersFragment.this).setDirection(getSelectedMarker(UserMarkersFragment.this).getDirection() + 10);
                    centerOnSelectedMarkerStatic(UserMarkersFragment.this);
                }
            }
        });

        // Uploads the selected point with its current direction, then restores the normal view:
        // hides the rotate buttons, shows submit only in share mode, and re-enables rotation and
        // scrolling. The view reset runs even when nothing is selected.
        view.findViewById(R.id.report_ok).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (getSelectedMarker(UserMarkersFragment.this) != null) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                    int country = Integer.parseInt(prefs.getString("country", "0"));
                    new SocialsMapTask(getContext()).uploadSpeed(getSelectedMarker(UserMarkersFragment.this).getLatitude(), getSelectedMarker(UserMarkersFragment.this).getLongitude(),
                            getSelectedMarker(UserMarkersFragment.this).getTitle(), getSelectedMarker(UserMarkersFragment.this).getType(),
                            country, getSelectedMarker(UserMarkersFragment.this).getSpeed(), getSelectedMarker(UserMarkersFragment.this).getDirection());
                }
                getSubmitButton(UserMarkersFragment.this).setVisibility(isShareMode(UserMarkersFragment.this) ? View.VISIBLE : View.GONE);
                getButtonsLayout(UserMarkersFragment.this).setVisibility(View.GONE);
                getMapboxMap(UserMarkersFragment.this).getUiSettings().setRotateGesturesEnabled(true);
                getMapboxMap(UserMarkersFragment.this).getUiSettings().setScrollGesturesEnabled(true);
            }
        });

        // Submitting needs both a selection and a passing login check before the report-and-check
        // dialog opens for the point.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (getSelectedMarker(UserMarkersFragment.this) != null &&
                        ((MainActivity) getActivity()).checkLogin(getString(R.string.report_submit))) {
                    DialogReportAndCheck.show(getSelectedMarker(UserMarkersFragment.this), UserMarkersFragment.this);
                }
            }
        });
    }

    /**
     * Deletes the selected point after confirmation, both online and from the local list, then
     * turns the same dialog into a success message. Every step reads selectedMarker through the
     * accessor, so it must not be null when the user confirms.
     */
    private void confirmDeleteMarker() {
        new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                .setTitleText(getString(R.string.deleteTitle))
                .setContentText(getString(R.string.deleteconfirm))
                .setCancelText(getString(R.string.cancel))
                .setConfirmText(getString(R.string.perm_ok_button))
                .showCancelButton(true)
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override public void onClick(SweetAlertDialog dialog) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                        int country = Integer.parseInt(prefs.getString("country", "0"));
                        new SocialsMapTask(getContext()).deletePoint(getSelectedMarker(UserMarkersFragment.this).getLatLng().getLatitude(), getSelectedMarker(UserMarkersFragment.this).getLatLng().getLongitude(), country);

                        // The index is taken before removal because remove shifts later points
                        // down. For example, deleting the third of five points gives idx 2, and
                        // the former fourth point then sits at 2.
                        final int idx = getMarkers(UserMarkersFragment.this).indexOf(getSelectedMarker(UserMarkersFragment.this));
                        getMarkers(UserMarkersFragment.this).remove(getSelectedMarker(UserMarkersFragment.this));

                        getMarkerAdapter(UserMarkersFragment.this).setSelectedPosition(-1);
                        getMarkerAdapter(UserMarkersFragment.this).notifyItemRemoved(idx);
                        // After the removal notice, every remaining row is marked changed, so the
                        // adapter rebinds rows whose positions moved.
                        getMarkerAdapter(UserMarkersFragment.this).notifyItemRangeChanged(0, getMarkers(UserMarkersFragment.this).size());

                        getInfoWindowView(UserMarkersFragment.this).setVisibility(View.GONE);
                        ((MainActivity) getActivity()).onRadarDeleted(getSelectedMarker(UserMarkersFragment.this).getId());
                        getInfoWindowHelper(UserMarkersFragment.this).cancelGeocode();

                        getButtonsLayout(UserMarkersFragment.this).setVisibility(View.GONE);
                        getSubmitButton(UserMarkersFragment.this).setVisibility(View.GONE);
                        getMapboxMap(UserMarkersFragment.this).getUiSettings().setRotateGesturesEnabled(true);
                        getMapboxMap(UserMarkersFragment.this).getUiSettings().setScrollGesturesEnabled(true);

                        // Rebuilding the map features from the shortened list also updates the
                        // list's visibility.
                        refreshMarkersSourceStatic(UserMarkersFragment.this);

                        dialog.setTitleText(getString(R.string.deleteconfirm2))
                                .setContentText(getString(R.string.deleteconfirm2content))
                                .setConfirmText("OK").showCancelButton(false).setCancelClickListener(null)
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override public void onClick(SweetAlertDialog dialog) {
                                        dialog.dismiss();
                                        BearingMarker.removeBearingLayers(getMapboxMap(UserMarkersFragment.this));
                                        // After OK, the point that moved into the deleted slot is
                                        // selected, but only when idx is above 0 and still in
                                        // range. Deleting the first or last point, or one that was
                                        // not found (idx -1), restores the add and help items
                                        // instead.
                                        if (idx > 0 && getMarkers(UserMarkersFragment.this).size() > idx) {
                                            final CameraPoint cameraPoint =
                                                    getMarkers(UserMarkersFragment.this).get(idx);
                                            setSelectedMarker(UserMarkersFragment.this,
                                                    getMarkers(UserMarkersFragment.this).get(idx));
                                            selectMarkerStatic(UserMarkersFragment.this, cameraPoint, idx);
                                        } else {
                                            getRemoveItem(UserMarkersFragment.this).setVisible(false);
                                            getHelpItem(UserMarkersFragment.this).setVisible(true);
                                            getAddItem(UserMarkersFragment.this).setVisible(true);
                                        }
                                    }
                                }).changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
                    }
                }).show();
    }

    /**
     * Acts only in share mode while the rotate buttons are hidden. A vote state of 20 from the
     * repository then hides the submit button, and any other state shows it. onActivityResult
     * records 20 for the selection when request 224 returns RESULT_OK.
     */
    private void updateSubmitVisibility(CameraPoint cameraPoint) {
        if (shareMode && buttonsLayout != null
                && buttonsLayout.getVisibility() == View.GONE) {
            int result = markerRepository.getVoteState(cameraPoint);
            submitButton.setVisibility(
                    result == 20 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Shows the rotate buttons and draws the selection's bearing; the direction dialog calls it
     * before adding the point.
     */
    private void showButtons() {
        buttonsLayout.setVisibility(View.VISIBLE);
        centerOnSelectedMarker();
    }

    /**
     * Every result, including a cancellation, first leaves add mode: ok hidden, add and help
     * shown, add-marker view hidden. The branches below rely on selectedMarker, which the long
     * press or the ok item set before request 12 started.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        okItem.setVisible(false);
        addItem.setVisible(true);
        helpItem.setVisible(true);
        addMarkerView.setVisibility(View.GONE);

        if (requestCode == 224 && resultCode == Activity.RESULT_OK) {
            markerRepository.voteRadar(selectedMarker, 20);
            submitButton.setVisibility(View.GONE);
        }

        if (data != null && data.getExtras() != null) {
            // Request 12 returns from the send-point dialog. Result 232 reads the type from the
            // "resulttpye" extra, builds a titled point at the selected position and asks for its
            // direction. Result 2232 opens the speed dialog as request 1322 instead.
            if (requestCode == 12) {
                int type = data.getExtras().getInt("resulttpye", 0);
                if (resultCode == 232) {
                    RadarHelper rh = new RadarHelper(getContext());
                    String title = rh.getRadarTitle(type, 0, "");
                    showDirectionDialog(new CameraPoint(selectedMarker.getLatitude(),
                            selectedMarker.getLongitude(), title, type, 0, 0));
                } else if (resultCode == 2232) {
                    Intent intg = new Intent(getActivity(), SpeedDialogActivity.class);
                    intg.putExtra("resultitemcode", new LatLng(selectedMarker.getLatitude(), selectedMarker.getLongitude()));
                    intg.putExtra("reasultiteadfasdmcode", 2);
                    startActivityForResult(intg, 1322);
                }
            } else if (requestCode == 1322 && resultCode == 232) {
                int speed = data.getExtras().getInt("naspeedundle", 0);
                RadarHelper rh = new RadarHelper(getContext());
                String title = rh.getRadarTitle(4, speed, "");
                showDirectionDialog(new CameraPoint(selectedMarker.getLatitude(),
                        selectedMarker.getLongitude(), title, 4, speed, 0));
            }
        }
    }

    /**
     * shareMode defaults to false when there are no arguments. The repository opened here is
     * closed in onDestroyView.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getArguments() != null) shareMode = getArguments().getBoolean("shrwp", false);
        infoWindowHelper  = new InfoWindowBinder(getContext());
        markerRepository  = new RadarRepository(getContext());
        markerRepository.loadVotes();
    }

    /**
     * Keeps the four menu items that the listeners and dialogs toggle; they stay null until this
     * runs. Remove and ok start hidden, and the add icon is tinted white.
     */
    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.help, menu);
        removeItem = menu.findItem(R.id.action_remove);
        addItem    = menu.findItem(R.id.action_add);
        addItem.getIcon().setColorFilter(
                ContextCompat.getColor(getActivity(), R.color.white),
                PorterDuff.Mode.SRC_IN);
        okItem     = menu.findItem(R.id.action_ok);
        helpItem   = menu.findItem(R.id.action_help);
        removeItem.setVisible(false);
        okItem.setVisible(false);
    }

    /**
     * Creates the views and starts the map. The adapter is built over the markers list, and
     * mapView.onCreate must run before getMapAsync, whose callback is onMapReady.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_my_user, container, false);
        addMarkerView = root.findViewById(R.id.add_marker);
        infoWindowView = root.findViewById(R.id.info_window_marker);
        mapView        = root.findViewById(R.id.mapView);
        buttonsLayout = root.findViewById(R.id.report_buttonsrotate);
        setupReportButtons(root);

        // Portrait and landscape layouts have separate list views, and the current orientation
        // picks which id is used.
        recyclerView = orientationIsPortrait(root)
                ? (RecyclerView) root.findViewById(R.id.recyclerView)
                : (RecyclerView) root.findViewById(R.id.recyclerViewHorizontal);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(llm);
        markerAdapter = new UserMarkerAdapter(markers, getContext(), this);
        recyclerView.setAdapter(markerAdapter);

        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        return root;
    }

    private boolean orientationIsPortrait(View root) {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * List taps are ignored until onMapReady has set the map, because selecting a point moves the
     * camera.
     */
    @Override public void onItemClick(int idx) {
        if (mapboxMap != null) {
            CameraPoint camPoint = markers.get(idx);
            markerAdapter.notifyItemChanged(idx);
            selectedMarker = markers.get(idx);
            selectMarker(camPoint, idx);
            BearingMarker.updateBearing(selectedMarker, mapboxMap);
        }
    }

    /**
     * Handles the menu. Add shows the add-marker view if adding is allowed. Ok takes the camera
     * target as the new point and opens the send-point dialog as request 12. Remove either leaves
     * add mode or, outside it, asks to delete the selection. Satellite swaps styles.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add:
                if (canAddMarker()) {
                    addMarkerView.setVisibility(View.VISIBLE);
                    removeItem.setVisible(true);
                    okItem.setVisible(true);
                    addItem.setVisible(false);
                    helpItem.setVisible(false);
                }
                break;
            case R.id.action_ok:
                if (canAddMarker()) {
                    // The point is the camera target, with an empty title and zero for the
                    // remaining values until the dialogs fill them in.
                    selectedMarker = new CameraPoint(
                            mapboxMap.getCameraPosition().target.getLatitude(),
                            mapboxMap.getCameraPosition().target.getLongitude(), "", 0, 0, 0);
                    Intent intg = new Intent(getContext(), SendPointDialogActivity.class);
                    intg.putExtra("resultlocation", mapboxMap.getCameraPosition().target);
                    startActivityForResult(intg, 12);
                }
                break;
            case R.id.action_remove:
                if (addMarkerView.getVisibility() == View.VISIBLE) {
                    addMarkerView.setVisibility(View.GONE);
                    removeItem.setVisible(false);
                    okItem.setVisible(false);
                    addItem.setVisible(true);
                    helpItem.setVisible(true);
                } else {
                    confirmDeleteMarker();
                }
                break;
            case R.id.action_help:
                openInfo();
                break;
            case R.id.action_satellite:
                if (mapboxMap != null) {
                    // Switches between the default streets style and the satellite style;
                    // currentStyleUrl records which one is active.
                    String newTheme = currentStyleUrl.equals(defaultStyleUrl)
                            ? "mapbox://styles/mapbox/satellite-streets-v11"
                            : defaultStyleUrl;
                    currentStyleUrl = newTheme;
                    // A new style has no markers source or layer. Once it loads, the location
                    // component is re-enabled if permitted and refreshMarkersSource recreates
                    // them. The listeners that StyleLoadedListener registered on the map are not
                    // added again.
                    mapboxMap.setStyle(newTheme, new Style.OnStyleLoaded() {
                        @Override public void onStyleLoaded(Style style) {
                            if (RadarHelper.hasLocationPermission(
                                    UserMarkersFragment.this.getContext(), true)) {
                                enableLocationComponentStatic(
                                        UserMarkersFragment.this, style);
                            }
                            refreshMarkersSourceStatic(UserMarkersFragment.this);
                        }
                    });
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        // Stops any running repository download when the view goes away.
        if (markerRepository != null) markerRepository.cancelDownload();
    }

    /**
     * Stores the map and loads the streets style; StyleLoadedListener finishes setup once the
     * style is ready.
     */
    @Override public void onMapReady(MapboxMap map) {
        mapboxMap = map;
        defaultStyleUrl = "mapbox://styles/mapbox/streets-v11";
        currentStyleUrl = defaultStyleUrl;
        map.setStyle(defaultStyleUrl, new StyleLoadedListener(this, map));
    }

    /**
     * Forwards the start lifecycle event to the MapView.
     */
    @Override public void onStart() { super.onStart(); mapView.onStart(); }

    // Accessors used by the map listener classes of this package

    static List<CameraPoint> getMarkers(UserMarkersFragment fragment) {
        // Returns the fragment's own list, so callers that change it, as the delete dialog does,
        // must notify the adapter and refresh the map themselves.
        return fragment.markers;
    }

    static SweetAlertDialog getLoadingDialog(UserMarkersFragment fragment) {
        return fragment.loadingDialog;
    }

    static RelativeLayout getButtonsLayout(UserMarkersFragment fragment) {
        return fragment.buttonsLayout;
    }

    static AppCompatImageButton getSubmitButton(UserMarkersFragment fragment) {
        return fragment.submitButton;
    }

    static boolean isShareMode(UserMarkersFragment fragment) {
        return fragment.shareMode;
    }

    static MenuItem getHelpItem(UserMarkersFragment fragment) {
        return fragment.helpItem;
    }

    static boolean isCameraMoving(UserMarkersFragment fragment) {
        return fragment.cameraMoving;
    }

    static int getMaxVoteDifference(UserMarkersFragment fragment) {
        return fragment.maxVoteDifference;
    }

    static void setCurrentLocation(UserMarkersFragment fragment, Location location) {
        fragment.currentLocation = location;
    }

    static void setSelectedMarker(UserMarkersFragment fragment, CameraPoint cameraPoint) {
        fragment.selectedMarker = cameraPoint;
    }

    static void setHasSelectedMarker(UserMarkersFragment fragment, boolean value) {
        fragment.hasSelectedMarker = value;
    }

    /**
     * Written by the camera listeners to track whether the info window is showing for the current
     * selection.
     */
    static void setCameraMoving(UserMarkersFragment fragment, boolean value) {
        fragment.cameraMoving = value;
    }

    static void setMaxVoteDifference(UserMarkersFragment fragment, int value) {
        // Called only from the loadMarkers callback, and only with a value larger than the current
        // one.
        fragment.maxVoteDifference = value;
    }

    static void centerOnSelectedMarkerStatic(UserMarkersFragment fragment) {
        fragment.centerOnSelectedMarker();
    }

    static void refreshMarkersSourceStatic(UserMarkersFragment fragment) {
        fragment.refreshMarkersSource();
    }

    static void addMarkerStatic(UserMarkersFragment fragment, CameraPoint cameraPoint, boolean saveOnline) {
        fragment.addMarker(cameraPoint, saveOnline);
    }

    static boolean canAddMarkerStatic(UserMarkersFragment fragment) {
        return fragment.canAddMarker();
    }

    static void enableLocationComponentStatic(UserMarkersFragment fragment, Style style) {
        fragment.enableLocationComponent(style);
    }

    static void loadMarkersStatic(UserMarkersFragment fragment) {
        // Called by StyleLoadedListener when location permission is missing, and by
        // LocationSuccessListener once the location request completes.
        fragment.loadMarkers();
    }

    static boolean handleMapTapStatic(UserMarkersFragment fragment, PointF point) {
        return fragment.handleMapTap(point);
    }

    static void openInfoStatic(UserMarkersFragment fragment) {
        fragment.openInfo();
    }

    static void selectMarkerStatic(UserMarkersFragment fragment, CameraPoint cameraPoint, int position) {
        fragment.selectMarker(cameraPoint, position);
    }

    static void showButtonsStatic(UserMarkersFragment fragment) {
        fragment.showButtons();
    }

    static MenuItem getAddItem(UserMarkersFragment fragment) {
        return fragment.addItem;
    }

    static MenuItem getOkItem(UserMarkersFragment fragment) {
        return fragment.okItem;
    }

    static ImageView getAddMarkerView(UserMarkersFragment fragment) {
        return fragment.addMarkerView;
    }

    static MenuItem getRemoveItem(UserMarkersFragment fragment) {
        return fragment.removeItem;
    }

    static InfoWindowBinder getInfoWindowHelper(UserMarkersFragment fragment) {
        return fragment.infoWindowHelper;
    }

    static UserMarkerAdapter getMarkerAdapter(UserMarkersFragment fragment) {
        return fragment.markerAdapter;
    }

    static Location getCurrentLocation(UserMarkersFragment fragment) {
        return fragment.currentLocation;
    }

    static MapboxMap getMapboxMap(UserMarkersFragment fragment) {
        // Null until onMapReady runs.
        return fragment.mapboxMap;
    }

    static View getInfoWindowView(UserMarkersFragment fragment) {
        return fragment.infoWindowView;
    }

    static CameraPoint getSelectedMarker(UserMarkersFragment fragment) {
        return fragment.selectedMarker;
    }

    static boolean isHasSelectedMarker(UserMarkersFragment fragment) {
        return fragment.hasSelectedMarker;
    }

}
