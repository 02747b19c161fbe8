/*
 * Reacts to Bluetooth connection broadcasts, and only while the "bluac" preference is on. Profile
 * connection-state changes and ACL connect/disconnect events both go to handleConnectionEvent.
 * That method acts only when the device's address is in the saved list under "bluetoothList2". The
 * static deviceConnected flag is shared across receiver instances in the process. It makes each
 * ACL event act only when it changes that state. The "anagogcar" and "anagogdriving" preferences
 * decide whether a connection drives the widget service, the Anagog parked-car handling, or both.
 */
package com.quatedor.radar.speedcam.Bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.quatedor.radar.speedcam.Anagog.AnagogHelper;
import com.quatedor.radar.speedcam.Widget.BgService;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import com.google.gson.Gson;

public class ConBlueReceiver extends BroadcastReceiver {

	/**
	 * Set true when a listed device connects and false when it disconnects. An ACL connect is
	 * ignored while it is true, and an ACL disconnect is ignored while it is false.
	 */
	public static boolean deviceConnected = false;

	private boolean isDeviceInList(List<PairedDevice> deviceList, String address) {
		for (PairedDevice pairedDevice : deviceList) {
			if (pairedDevice.getId() != null && pairedDevice.getId().equals(address)) {
				return true;
			}
		}
		return false;
	}

	private void handleConnectionEvent(Context context, SharedPreferences prefs, int state, BluetoothDevice device) {
		// The saved list is re-read on every event, so changes made in the selection screen apply
		// from the next broadcast.
		String bluetoothString = prefs.getString("bluetoothList2", "[]");
		List<PairedDevice> devices = new Gson().fromJson(bluetoothString,
				new TypeToken<List<PairedDevice>>() {}.getType());
		boolean useCar = prefs.getBoolean("anagogcar", false);
		boolean useDriving = prefs.getBoolean("anagogdriving", false);

		if (state == BluetoothAdapter.STATE_DISCONNECTED) {
			if (device != null && device.getAddress() != null && isDeviceInList(devices, device.getAddress())) {
				deviceConnected = false;
				// The widget condition fails only when car is on and driving is off, and the
				// Anagog condition fails only when driving is on and car is off. Example: both
				// off, so both actions run; car on and driving off, so the widget is left alone
				// but parked mode starts.
				if (useDriving || !useCar) {
					BgService.stopWidgetService(context);
				}
				// On API 30 and later without background location, a permission notification
				// replaces the Anagog step. The widget step above still runs.
				if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q &&
						ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
								!= PackageManager.PERMISSION_GRANTED){
					AnagogHelper.showPermissionNotification(context,false, true,3);
				}else if (useCar || !useDriving) {
					AnagogHelper.startParkedMode(context);
				}
			}
		} else if (state == BluetoothAdapter.STATE_CONNECTED) {
			if (device != null && device.getAddress() != null && isDeviceInList(devices, device.getAddress())) {
				deviceConnected = true;
				if(useCar || !useDriving) {
					AnagogHelper.disableAnagog(context);
					AnagogHelper.clearSavedCar(context);
				}
				if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q &&
						ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
								!= PackageManager.PERMISSION_GRANTED){
					AnagogHelper.showPermissionNotification(context,true, true,4);
				}else if (useDriving || !useCar) {
					BgService.startWidgetInBackground(context, null, null, true);
				}
			}
		}
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		final String action = intent.getAction();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// A null action, or the feature switched off, ignores the broadcast.
		if (action == null || !prefs.getBoolean("bluac", false)) {
			return;
		}
		if (action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED) ||
				action.equals("android.bluetooth.pan.profile.action.CONNECTION_STATE_CHANGED")) {
			// Both profile actions carry their state under the same extra key. The profile's
			// connected and disconnected values equal the BluetoothAdapter constants that
			// handleConnectionEvent compares against. The -1 default matches neither.
			if(intent.hasExtra(BluetoothA2dp.EXTRA_STATE) && intent.hasExtra(BluetoothDevice.EXTRA_DEVICE))
				handleConnectionEvent(context, prefs, intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, -1), intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
		} else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
			if (deviceConnected) {
				handleConnectionEvent(context, prefs, BluetoothAdapter.STATE_DISCONNECTED, intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
			}
		} else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED) && !deviceConnected) {
			handleConnectionEvent(context, prefs, BluetoothAdapter.STATE_CONNECTED, intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
		}
	}
}
