/*
 * Settings screen where the user opts in to location-based features: the car and driving options,
 * Bluetooth-device detection and background location. Each check box change goes through
 * onCheckedChanged. It checks the required permissions, and while one is missing it unchecks the
 * box and records which box asked in pendingPermissionType, so restoreCheckedBox can check it
 * again later. Accepted choices are saved to the default SharedPreferences under keys such as
 * anagogcar, anagogdriving and bluac. They also start or stop alarm scheduling through the helper
 * class. Bluetooth setup runs in a fixed order: connect permission, then the system enable request
 * (152), then the device picker activity (156), with each step resumed from its result callback.
 */
package app.fenlator;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import app.radar.MainFragment;

import com.quatedor.radar.speedcam.Anagog.AlarmReceiver;
import com.quatedor.radar.speedcam.Anagog.AnagogHelper;
import com.quatedor.radar.speedcam.Bluetooth.BluetoothDialogActivity;
import com.quatedor.radar.speedcam.Bluetooth.ConBlueReceiver;
import com.quatedor.radar.speedcam.MainActivity;
import com.quatedor.radar.speedcam.RadarHelper;
import com.quatedor.radar.speedcam.mapbox.R;

import app.radar.vote.ExtraPermissionHelper;

import cn.pedant.SweetAlert.SweetAlertDialog;

/**
 * Serves as the shared checked-change listener for all five check boxes, and onCheckedChanged
 * tells them apart by view id.
 */
public class FenlaTorFragment extends MainFragment
        implements CompoundButton.OnCheckedChangeListener {

    AppCompatButton bgLocationButton;
    private CheckBox myCarCheckBox;
    private CheckBox drivingCheckBox;
    private CheckBox bluetoothCheckBox;
    private CheckBox acceptCheckBox;
    private CheckBox android8CheckBox;
    private TextView bluetoothDeviceText;

    private BluetoothAdapter bluetoothAdapter;

    /**
     * Decides which of the two information pages the "more info" text opens; it comes from the
     * "gdpr" argument set by newInstance.
     */
    private boolean gdprAccepted;

    /**
     * Holds which box last stopped for a missing permission: 0 means none, then 1 accept, 2 car, 3
     * driving, 4 Bluetooth, matching the cases in restoreCheckedBox.
     */
    private int pendingPermissionType = 0;

    /**
     * Registered in a field initializer so it exists before the fragment is created, as the
     * activity result API requires; every grant or denial of BLUETOOTH_CONNECT continues in
     * onBluetoothResult.
     */
    final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), result -> onBluetoothResult(result));

    /**
     * When the fragment is built through newInstance, the arguments are attached only after this
     * constructor returns, so onCreateView reads gdprAccepted again.
     */
    public FenlaTorFragment() {
        if (getArguments() != null)
            gdprAccepted = getArguments().getBoolean("gdpr", false);
    }

    private void requestBackgroundLocationPermission () {
        // Without an attached activity there is nothing to request permissions from, so the user
        // only gets an error toast, and only if a context is still available.
        if (getActivity() == null) {
            if (getContext() != null)
                Toast.makeText(getContext(), getString(R.string.error), Toast.LENGTH_LONG).show();

            return;
        }

        MainActivity mainActivity = (MainActivity) getActivity();

        // Nothing happens unless the activity's checkPermission(1) returns true; that same check
        // guards each opt-in box in onCheckedChanged.
        if (mainActivity.checkPermission(1)) {

            String backgroundPermission = Manifest.permission.ACCESS_BACKGROUND_LOCATION;

            // If background location is already granted, no request is made and the success dialog
            // is shown at once.
            if (ActivityCompat.checkSelfPermission(getActivity(), backgroundPermission) == PackageManager.PERMISSION_GRANTED) {
                showBackgroundPermissionResult();
            }
            else {
                // Foreground and background location are asked for together in one request, with
                // code 669; the result goes to the activity's permission callback, not to this
                // fragment.
                String[] perms = {
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION};

                ActivityCompat.requestPermissions(getActivity(), perms, 669);
            }
        }
    }

    private boolean checkBluetoothConnectPermission () {

        // Before Android S there is no runtime connect permission, so the method returns true at
        // once; from S on it returns true only if BLUETOOTH_CONNECT is already granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted

            if (getActivity().getApplicationInfo().targetSdkVersion <= Build.VERSION_CODES.R ) {

                permissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT);
            }
            else {
                SweetAlertDialog builder = new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE);

                builder.setTitleText(getString(R.string.perm_alert_title))
                        .setContentText(getString(R.string.perm_bluetooth_body))
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog dialog) {
                                dialog.dismissWithAnimation();
                                permissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT);
                            }
                        }).setCancelText(getString(R.string.cancel)).show();
            }

            // Returning false tells callers to stop, because the Bluetooth flow resumes in
            // onBluetoothResult once the user answers.
            return false;
        }

        return true;
    }

    /**
     * Unchecks the box, saves bluac as false and hides the device text, so the view and the saved
     * flag agree again.
     */
    private void disableBluetoothCheck () {
        bluetoothCheckBox.setChecked(false);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sharedPreferences.edit().putBoolean("bluac", false).apply();

        bluetoothDeviceText.setVisibility(View.GONE);
    }

    /**
     * Continues after the connect permission request. A denial unchecks the box and hides the
     * device text. A grant asks the system to turn Bluetooth on (result 152) when the adapter is
     * off, and otherwise goes straight to the device picker.
     */
    private void onBluetoothResult (Boolean granted) {

        if (!granted) {
            bluetoothCheckBox.setChecked(false);
            bluetoothDeviceText.setVisibility(View.GONE);
        }
        else {
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 152);
            }
            else {
                enableBluetoothScan();
            }
        }
    }

    /**
     * Shows the saved device list from "bluetlist3". An empty value sets empty text but leaves
     * visibility unchanged, so the text stays hidden or shown as onCreateView left it.
     */
    private void loadBluetoothDeviceText () {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        String name = sharedPreferences.getString("bluetlist3", "");

        bluetoothDeviceText.setText(name);

        if (!name.isEmpty())
            bluetoothDeviceText.setVisibility(View.VISIBLE);
    }

    /**
     * The gdpr flag travels in the arguments bundle so it is still there when the system recreates
     * the fragment.
     */
    public static FenlaTorFragment newInstance(Boolean gdprAccepted) {

        Bundle args = new Bundle();
        args.putBoolean("gdpr", gdprAccepted);

        FenlaTorFragment fragment = new FenlaTorFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Shows the overlay permission dialog only from API M on, and only when overlays are not
     * allowed and the helper's shouldShowFloatingWidget(true) is false. The ID is passed on to the
     * dialog; this fragment handles 200 and 201 in onActivityResult.
     */
    private void checkOverlayPermission(final CheckBox checkBox, int backgroundPermissionID) {
        RadarHelper radarHelper = new RadarHelper(getContext());

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getActivity())
                && !radarHelper.shouldShowFloatingWidget(true)) {

            Dialog dialog = radarHelper.showOverlayPermissionDialog(getActivity(),
                    backgroundPermissionID, null, null);

            // When the dialog is cancelled, the box is re-checked from the current state. It stays
            // checked only if overlays are now allowed or the floating-widget check passes, so a
            // refusal leaves it unchecked.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {

                    if (checkBox != null) {
                        checkBox.setChecked(Settings.canDrawOverlays(getActivity()) ||
                                radarHelper.shouldShowFloatingWidget(true));
                    }
                }
            });

            dialog.show();
        }
    }

    /**
     * Explains why background location is needed before the system prompt; only the confirm button
     * continues to requestBackgroundLocationPermission.
     */
    private void showBackgroundLocationDialog () {

        SweetAlertDialog builder = new SweetAlertDialog(getContext(), SweetAlertDialog.NORMAL_TYPE);

        builder.setTitleText(getString(R.string.background_title))
                .setContentText(getString(R.string.background_subtitle))
                .setCancelText(getString(R.string.cancel))
                .setConfirmText(getString(R.string.accept))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog dialog) {

                        //Ask for permission
                        dialog.dismissWithAnimation();

                        requestBackgroundLocationPermission();
                    }
                }).show();
    }

    /**
     * Saves bluac as true before the picker opens; result 156 in onActivityResult then sets it
     * again from what the user chose.
     */
    private void enableBluetoothScan () {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sharedPreferences.edit().putBoolean("bluac", true).apply();

        Intent intent = new Intent(getActivity(), BluetoothDialogActivity.class);
        startActivityForResult(intent, 156);
    }

    /**
     * Appends a check mark to the button label, but only once background location is granted;
     * otherwise the label is left as it is.
     */
    private void updateBackgroundLocationButton() {

        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            bgLocationButton.setText(getString(R.string.bg_location_switch) + " \u2713");
        }
    }

    /**
     * Called from outside this class after a permission answer. Checking the box fires
     * onCheckedChanged again, so the permission checks run a second time. A value of 0 changes
     * nothing, and pendingPermissionType keeps its value after the call.
     */
    public void restoreCheckedBox () {

        switch (pendingPermissionType) {
            case 1:
                acceptCheckBox.setChecked(true);
                break;
            case 2:
                myCarCheckBox.setChecked(true);
                break;
            case 3:
                drivingCheckBox.setChecked(true);
                break;
            case 4:
                bluetoothCheckBox.setChecked(true);
                break;
        }
    }

    /**
     * Shows the outcome of the background location request: a success dialog, or an error dialog
     * whose confirm button opens this app's system settings page.
     */
    public void showBackgroundPermissionResult () {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {

            updateBackgroundLocationButton();
            // The car notification is cancelled here as well as in onCreate once the permission is
            // granted.
            AnagogHelper.cancelCarNotification(getContext());

            SweetAlertDialog builder = new SweetAlertDialog(getContext(), SweetAlertDialog.SUCCESS_TYPE);

            String title = getString(R.string.perm_ok_title);

            builder.setTitleText(title)
                    .setContentText(getString(R.string.perm_ok_body))
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog dialog) {
                            dialog.dismissWithAnimation();
                        }
                    })
                    .setConfirmText(getString(R.string.perm_ok_button)).show();
        }
        else {
            SweetAlertDialog builder = new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE);

            builder.setTitleText(getString(R.string.permision_not_granted))
                    .setContentText(String.format("%s.\n\n%s",
                            getString(R.string.background_subtitle),
                            getString(R.string.perm_location_body_q)))
                    .setCancelText(getString(R.string.cancel))
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog dialog) {

                            Intent intent =
                                    new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                            Uri.fromParts("package", getContext().getPackageName(), null));
                            // NEW_TASK lets the settings screen start from a dialog callback
                            // whatever the current context's task setup.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);

                            dialog.dismissWithAnimation();
                        }
                    }).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On API levels above Q with background location missing, the dialog is shown once per
        // activity request. Clearing fenlaTorRequested keeps it from reappearing when the
        // fragment is created again.
        if (getContext() != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.Q &&
                ContextCompat.checkSelfPermission(getContext(),
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED ) {
            // Only MainActivity carries the fenlaTorRequested flag, so the cast assumes this
            // fragment is always hosted there.
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null && activity.fenlaTorRequested) {
                showBackgroundLocationDialog();
                activity.fenlaTorRequested = false;
                AnagogHelper.cancelCarNotification(getContext());

            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 152:

                // Answer to the enable-Bluetooth request; on success the flow goes on to the
                // device picker just as if Bluetooth had already been on.
                if (resultCode == Activity.RESULT_OK) {
                    bluetoothCheckBox.setChecked(true);
                    enableBluetoothScan();
                }
                else {
                    bluetoothCheckBox.setChecked(false);
                }
                break;

            // Codes 201 and 200 are the ones passed to checkOverlayPermission for the Bluetooth
            // and driving boxes. Checking the box here fires onCheckedChanged, so that box's own
            // checks run again.
            case 201:

                if (resultCode == Activity.RESULT_OK) {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    sharedPreferences.edit().putBoolean("bluac", true).apply();
                    bluetoothCheckBox.setChecked(true);
                }
                break;

            case 200:

                if (resultCode == Activity.RESULT_OK) {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    sharedPreferences.edit().putBoolean("anagogdriving", true).apply();
                    drivingCheckBox.setChecked(true);
                }
                break;
            // Result of the device picker. A non-empty list keeps the feature on; null or empty
            // turns it off; RESULT_FIRST_USER clears it; any other result falls back to the saved
            // list.
            case 156:

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

                if (resultCode == Activity.RESULT_OK) {
                    // Assumes a RESULT_OK reply always carries an intent; the "data" extra is
                    // stored as-is, even when null.
                    String devices = data.getStringExtra("data");

                    sharedPreferences.edit().putString("bluetlist3", devices).apply();

                    // An empty selection turns the feature off and clears
                    // ConBlueReceiver.deviceConnected, so no device counts as connected anymore.
                    if (devices == null || devices.isEmpty()) {
                        bluetoothCheckBox.setChecked(false);
                        sharedPreferences.edit().putBoolean("bluac", false).apply();
                        ConBlueReceiver.deviceConnected = false;
                    }
                    else {
                        sharedPreferences.edit().putBoolean("bluac", true).apply();
                        bluetoothDeviceText.setVisibility(View.VISIBLE);
                        bluetoothDeviceText.setText(devices);
                    }
                }
                else if (resultCode == Activity.RESULT_FIRST_USER) {
                    bluetoothCheckBox.setChecked(false);
                    bluetoothDeviceText.setVisibility(View.GONE);
                    SharedPreferences sharedPreferences2 = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    sharedPreferences2.edit().putBoolean("bluac", false).apply();
                    ConBlueReceiver.deviceConnected = false;
                }
                else {
                    // Cancelling the picker keeps an earlier choice: with a saved list the text is
                    // shown again, and with none the box is unchecked.
                    String savedDevices = sharedPreferences.getString("bluetlist3", "");
                    if (savedDevices.isEmpty()) {
                        disableBluetoothCheck();
                        ConBlueReceiver.deviceConnected = false;
                    }
                    else {
                        bluetoothDeviceText.setVisibility(View.VISIBLE);
                        bluetoothDeviceText.setText(savedDevices);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_find_my_car, container,
                false);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Stays null on a device without Bluetooth; the check further down hides the Bluetooth
        // controls in that case.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        boolean anagogCar = sharedPreferences.getBoolean("anagogcar", false);
        boolean anagogDriving = sharedPreferences.getBoolean("anagogdriving", false);
        boolean bluac = sharedPreferences.getBoolean("bluac", false);

        // The "gdpr" argument is read here because the fragment's arguments are in place by the
        // time the view is created.
        Bundle args = getArguments();
        if (args != null )
            gdprAccepted = args.getBoolean("gdpr", false);

        acceptCheckBox = (CheckBox) view.findViewById(R.id.disclaimer_acept);
        myCarCheckBox = (CheckBox) view.findViewById(R.id.disclaimer_mycar);
        drivingCheckBox = (CheckBox) view.findViewById(R.id.disclaimer_driving);
        Button extraPermissionButton = (AppCompatButton) view.findViewById(R.id.button_ba);

        bluetoothCheckBox = (CheckBox) view.findViewById(R.id.disclaimer_bluetooth);

        bgLocationButton = (AppCompatButton) view.findViewById(R.id.button_bg_location);

        android8CheckBox  = (CheckBox) view.findViewById(R.id.disclaimer_android8);

        // The accept box is hidden but always checked, and its case in onCheckedChanged does
        // nothing.
        acceptCheckBox.setVisibility(View.GONE);
        myCarCheckBox.setVisibility(View.VISIBLE);
        drivingCheckBox.setVisibility(View.VISIBLE);
        bluetoothCheckBox.setVisibility(View.VISIBLE);

        extraPermissionButton.setVisibility(
                ExtraPermissionHelper.isPermissionNeeded(getContext()) ? View.VISIBLE : View.GONE);

        TextView alertMoreInfo = (TextView) view.findViewById(R.id.alert_moreinfo);

        bluetoothDeviceText = (TextView) view.findViewById(R.id.device_bluetooth);

        //check if we already have an alarm created
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), 0,
                new Intent(getContext(), AlarmReceiver.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        boolean alarmUp = pendingIntent != null;

        // The saved state is restored before any listener is attached, so these calls do not run
        // onCheckedChanged or start permission requests.
        acceptCheckBox.setChecked(true);
        // A box shows checked only if both its saved flag and the alarm are present; for example,
        // anagogcar true with no pending alarm shows the car box unchecked.
        myCarCheckBox.setChecked(anagogCar && alarmUp);
        drivingCheckBox.setChecked(anagogDriving && alarmUp);
        bluetoothCheckBox.setChecked(bluac);

        bluetoothDeviceText.setVisibility(bluac ? View.VISIBLE : View.GONE);

        TextView alertText = (TextView) view.findViewById(R.id.alert_text);
        alertText.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
                getString(R.string.disclaimer_text_android_10) :
                getString(R.string.disclaimer_text));

        // Tapping the device list opens the picker again, but still goes through the connect
        // permission and the adapter-enabled check first.
        bluetoothDeviceText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (checkBluetoothConnectPermission()) {
                    if (!bluetoothAdapter.isEnabled()) {
                        Intent enableBtIntent =
                                new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, 152);
                    }
                    else {
                        Intent intent = new Intent(getActivity(), BluetoothDialogActivity.class);
                        startActivityForResult(intent, 156);
                    }
                }
            }
        });

        if (bluetoothAdapter == null) {
            bluetoothCheckBox.setVisibility(View.GONE);
            bluetoothDeviceText.setVisibility(View.GONE);
        }

        acceptCheckBox.setOnCheckedChangeListener(this);
        myCarCheckBox.setOnCheckedChangeListener(this);
        drivingCheckBox.setOnCheckedChangeListener(this);
        bluetoothCheckBox.setOnCheckedChangeListener(this);

        extraPermissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ExtraPermissionHelper.requestPermission(getContext());
            }
        });

        android8CheckBox.setOnCheckedChangeListener(this);

        // For a user tap, the toggle fires onCheckedChanged before this click handler runs, so the
        // overlay check comes after the box's own permission handling.
        drivingCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                checkOverlayPermission((CheckBox) view, 200);
            }
        });

        bluetoothCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                checkOverlayPermission((CheckBox) view, 201);
            }
        });

        alertMoreInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(gdprAccepted ? "https://www.vendor.example/mobility-eu.html" :
                                "https://www.vendor.example/mobility.html"));
                startActivity(i);
            }
        });

        loadBluetoothDeviceText();

        // The background location button appears only above Q and only while that permission is
        // missing; in every other case it is hidden.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q &&
                ContextCompat.checkSelfPermission(getContext(),
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) {
            bgLocationButton.setVisibility(View.VISIBLE);

            updateBackgroundLocationButton();

            bgLocationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Background location is asked for only when at least one of the car, driving
                    // or Bluetooth features is on; otherwise an error dialog explains why.
                    if (!myCarCheckBox.isChecked() &&
                            !bluetoothCheckBox.isChecked() &&
                            !drivingCheckBox.isChecked()) {
                        SweetAlertDialog builder = new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE);

                        builder.setTitleText(getString(R.string.bg_location_switch))
                                .setContentText(getString(R.string.enable_fenlator))
                                .setConfirmText(getString(R.string.dialog_ok)).show();
                    }
                    else
                        requestBackgroundLocationPermission();
                }
            });

        } else
            bgLocationButton.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

        // Every branch writes through this one editor, which is applied once at the end; nested
        // setChecked calls open and apply their own editors.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();

        switch (compoundButton.getId()) {
            case R.id.disclaimer_acept:
                break;

            case R.id.disclaimer_mycar: {

                //This is a location permission
                if (isChecked && !((MainActivity) getActivity()).checkPermission(1)) {
                    pendingPermissionType = 2;
                    myCarCheckBox.setChecked(false);
                }
                else {
                    // On Q and later, activity recognition must be granted before the feature is
                    // turned on. The box stays unchecked, and the result (code 910) goes to the
                    // activity.
                    if (isChecked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                            ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
                        pendingPermissionType = 2;
                        myCarCheckBox.setChecked(false);

                        String[] perms = {Manifest.permission.ACTIVITY_RECOGNITION};

                        ActivityCompat.requestPermissions(getActivity(), perms,
                                910);
                    }
                    else {

                        // The alarms stay scheduled while either box is on; for example,
                        // unchecking car with driving still checked keeps anagogActive true. Only
                        // when both are off does the code call scheduleAlarm and then
                        // disableAnagog.
                        boolean anagogActive = isChecked || drivingCheckBox.isChecked();
                        editor.putBoolean("anagogactive", anagogActive);
                        editor.putBoolean("anagogcar", isChecked);

                        if (anagogActive)
                            new AnagogHelper(getContext()).scheduleAlarms();
                        else {
                            new AnagogHelper(getContext()).scheduleAlarm();
                            AnagogHelper.disableAnagog(getContext());
                        }
                    }
                }
                break;
            }

            case R.id.disclaimer_driving: {
                // Same flow as the car box, keyed by pendingPermissionType 3, and anagogactive
                // also takes the car box into account.
                if (isChecked && !((MainActivity) getActivity()).checkPermission(1)) {
                    pendingPermissionType = 3;
                    drivingCheckBox.setChecked(false);
                }
                else {
                    if (isChecked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                            ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
                        pendingPermissionType = 3;
                        drivingCheckBox.setChecked(false);

                        String[] perms = {Manifest.permission.ACTIVITY_RECOGNITION};

                        ActivityCompat.requestPermissions(getActivity(), perms,
                                910);
                    }
                    else {
                        boolean anagogActive = isChecked || myCarCheckBox.isChecked();
                        editor.putBoolean("anagogactive", anagogActive);
                        editor.putBoolean("anagogdriving", isChecked);

                        if (anagogActive)
                            new AnagogHelper(getContext()).scheduleAlarms();
                        else {
                            new AnagogHelper(getContext()).scheduleAlarm();
                            AnagogHelper.disableAnagog(getContext());
                        }
                    }
                }
                break;
            }

            case R.id.disclaimer_bluetooth:

                if (isChecked && !((MainActivity) getActivity()).checkPermission(1)) {
                    pendingPermissionType = 4;
                    bluetoothCheckBox.setChecked(false);
                }
                else if (isChecked && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(getActivity())
                        || new RadarHelper(getContext()).shouldShowFloatingWidget(true))) {

                    if (checkBluetoothConnectPermission()) {
                        if (!bluetoothAdapter.isEnabled()) {
                            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableBtIntent, 152);
                        }
                        else {
                            // Saves bluac here, and enableBluetoothScan saves it again, before the
                            // picker opens.
                            editor.putBoolean("bluac", true);
                            enableBluetoothScan();
                        }
                    }
                }
                else {
                    // Also runs when the box is unchecked on purpose: it saves bluac as false and
                    // clears ConBlueReceiver.deviceConnected, so any detected connection is
                    // dropped.
                    compoundButton.setChecked(false);
                    editor.putBoolean("bluac", false);
                    bluetoothDeviceText.setVisibility(View.GONE);
                    ConBlueReceiver.deviceConnected = false;
                }
                break;

            default:
                break;
        }

        editor.apply();
    }
}
