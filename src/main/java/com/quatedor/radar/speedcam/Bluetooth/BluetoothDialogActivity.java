/*
 * Lets the user choose which bonded Bluetooth devices the app should react to. It reads the saved
 * JSON list under "bluetoothList2", builds one row per bonded device, and pre-checks rows whose
 * address was saved as checked. Save writes the checked rows back and returns their names joined
 * by commas. On API 31 and later, the list is filled only once BLUETOOTH_CONNECT is granted. With
 * a target SDK of 30 or lower the permission is requested at once; otherwise an explanation dialog
 * asks first.
 */
package com.quatedor.radar.speedcam.Bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.quatedor.radar.speedcam.mapbox.R;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import cn.pedant.SweetAlert.SweetAlertDialog;
import com.google.gson.Gson;

public class BluetoothDialogActivity extends AppCompatActivity {

	/**
	 * The same list instance is handed to DeviceListAdapter, which writes checkbox changes into
	 * it; the save listener then reads those changes.
	 */
	private final List<PairedDevice> devices = new ArrayList<>();
	/**
	 * Holds the parsed saved list while rows are built, then is cleared and reused to hold what
	 * gets saved.
	 */
	private List<PairedDevice> savedDevices = new ArrayList<>();

	private void loadDevices() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
		String bluetoothString = prefs.getString("bluetoothList2", "[]");
		savedDevices = new Gson().fromJson(bluetoothString,
				new TypeToken<List<PairedDevice>>() {}.getType());
		if(adapter != null)
		{
			Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
			// Example: a bonded device with address A is pre-checked only if a saved entry has id
			// A with checked true. Saved entries with a null id are ignored.
			if (pairedDevices.size() > 0) {
				for (BluetoothDevice device : pairedDevices) {
					String deviceName = device.getName();
					String deviceHardwareAddress = device.getAddress(); // MAC address
					PairedDevice curdevice = new PairedDevice(deviceName, deviceHardwareAddress);
					for (PairedDevice saved : savedDevices) {
						if(saved.getId() != null) {
							if (saved.getId().equals(deviceHardwareAddress) && saved.isChecked())
								curdevice.setChecked(true);
						}
					}
					devices.add(curdevice);
				}
			}
		}
	}

	private void setupToolbar() {
		Toolbar toolbar = findViewById(R.id.correct_toolbar);
		View separatorView = findViewById(R.id.activity_separated);
		separatorView.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
		Drawable drawable = VectorDrawableCompat.create(getResources(),R.drawable.ic_bluetooth_searching_black_24dp, null);
		if(drawable != null)
			drawable.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
		toolbar.setNavigationIcon(drawable);
		toolbar.setTitleTextColor(ContextCompat.getColor(getApplicationContext(), R.color.activity_blue));
		toolbar.setTitle(R.string.select_bluetooth);
		setSupportActionBar(toolbar);
		Button saveButton = findViewById(R.id.angry_btn);
		saveButton.setText(R.string.perm_ok_button);
		saveButton.setBackground(ContextCompat.getDrawable(this,R.drawable.buttonselectorblueround));
		saveButton.setOnClickListener(saveClickListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A RESULT_OK from request code 30 is passed on as this activity's result.
		if(requestCode == 30 && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_correction_dialog);
		// Without the permission, no rows are loaded here; the list is filled in
		// onRequestPermissionsResult if access is granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
				ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
			if(getApplicationContext().getApplicationInfo().targetSdkVersion <= 30){
				ActivityCompat.requestPermissions(BluetoothDialogActivity.this,
						new String[]{android.Manifest.permission.BLUETOOTH_CONNECT}, 2323);
			}else {
				new SweetAlertDialog(BluetoothDialogActivity.this, SweetAlertDialog.NORMAL_TYPE)
						.setTitleText(getString(R.string.perm_alert_title))
						.setContentText(getString(R.string.perm_bluetooth_body))
						.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
							@Override
							public void onClick(SweetAlertDialog dialog) {
								dialog.dismissWithAnimation();
								ActivityCompat.requestPermissions(BluetoothDialogActivity.this,
										new String[]{android.Manifest.permission.BLUETOOTH_CONNECT}, 2323);
							}
						})
						.setCancelText(getString(R.string.cancel)).show();
			}
		} else {
			ListView listView = findViewById(R.id.correct_list);
			loadDevices();
			DeviceListAdapter pairedDeviceAdapter = new DeviceListAdapter(BluetoothDialogActivity.this, devices);
			listView.setAdapter(pairedDeviceAdapter);
		}
		// The toolbar and save button are set up on both paths. Saving with no rows stores an
		// empty list and returns RESULT_FIRST_USER.
		setupToolbar();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 2323) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				ListView listView = findViewById(R.id.correct_list);
				loadDevices();
				DeviceListAdapter pairedDeviceAdapter = new DeviceListAdapter(BluetoothDialogActivity.this, devices);
				listView.setAdapter(pairedDeviceAdapter);
			} else {
				// The dialog cannot be dismissed by going back. Its confirm button ends the
				// activity with RESULT_FIRST_USER and no data.
				SweetAlertDialog deniedDialog = new SweetAlertDialog(BluetoothDialogActivity.this, SweetAlertDialog.ERROR_TYPE);
				deniedDialog.setCancelable(false);
				deniedDialog.setTitleText(getString(R.string.permision_not_granted))
						.setContentText(getString(R.string.permision_not_granted_bluetooth))
						.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
							@Override
							public void onClick(SweetAlertDialog dialog) {
								dialog.dismissWithAnimation();
								setResult(RESULT_FIRST_USER, null);
								finish();
							}
						}).show();
			}
		}
	}

	private final View.OnClickListener saveClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			StringBuilder builder = new StringBuilder();
			// The saved list is rebuilt only from the displayed rows. A device that was saved but
			// is no longer bonded is dropped on save.
			savedDevices.clear();
			for (PairedDevice pairedDevice : devices) {
				// Rows with a null name or address are never saved, even when checked.
				if (pairedDevice.isChecked() && pairedDevice.getName() != null && pairedDevice.getId() != null) {
					builder.append(pairedDevice.getName()).append(", ");
					savedDevices.add(pairedDevice);
				}
			}
			int state = RESULT_OK;
			// Strips the trailing separator. Example: "Car, Phone, " becomes "Car, Phone".
			String deviceNames = builder.toString().replaceAll(", $", "");
			if (deviceNames.length() == 0) {
				state = RESULT_FIRST_USER;
			}
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
			// commit writes synchronously, so the list is stored before the result is delivered.
			prefs.edit().putString("bluetoothList2", new Gson().toJson(savedDevices)).commit();
			Intent data = new Intent().putExtra("data", deviceNames);
			setResult(state, data);
			finish();
		}
	};

}
