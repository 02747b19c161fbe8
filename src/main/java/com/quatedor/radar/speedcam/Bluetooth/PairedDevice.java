/*
 * Holds one Bluetooth device's name, address (used as id) and whether the user ticked it. Gson
 * stores the three fields by name in the saved JSON list, so renaming them changes the stored
 * format.
 */
package com.quatedor.radar.speedcam.Bluetooth;

class PairedDevice {

	private final String name;
	private final String id;
	private boolean isChecked;

	public PairedDevice(String name,String id) {
		this.name = name;
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isChecked() {
		return this.isChecked;
	}

	public void setChecked(boolean check) {
		this.isChecked = check;
	}

}
