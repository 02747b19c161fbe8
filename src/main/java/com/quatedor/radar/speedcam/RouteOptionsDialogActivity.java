/*
 * Shows a dialog-styled screen with two route check boxes, for tolls and highways, and hands their
 * states back to the caller when OK is pressed. The caller reads them as the boolean extras
 * "tolls" and "highway" of a RESULT_OK intent; leaving any other way gives the default cancelled
 * result with no extras.
 */
package com.quatedor.radar.speedcam;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.quatedor.radar.speedcam.mapbox.R;

public class RouteOptionsDialogActivity extends AppCompatActivity {
	
	/**
	 * Puts a blue directions icon and title on bg_toolbar, which must exist in the layout set just
	 * before this call.
	 */
	private void setupToolbar() {
		Toolbar toolbar = findViewById(R.id.bg_toolbar);
		Drawable drawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_directions_black_24dp, null);
		drawable.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.activity_blue),
				PorterDuff.Mode.SRC_ATOP);
		toolbar.setNavigationIcon(drawable);
		toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.activity_blue));
		toolbar.setTitle(getString(R.string.route_options));
		setSupportActionBar(toolbar);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_route_options_dialog);
		setupToolbar();
		Button closeButton = findViewById(R.id.alert_btn);
		closeButton.setText(R.string.dialog_ok);
		
		final CheckBox tolls = findViewById(R.id.route_tolls);
		final CheckBox highway = findViewById(R.id.route_highway);
		
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent result = new Intent();
				// The box states are read at click time, so they reflect the user's last changes.
				result.putExtra("tolls", tolls.isChecked());
				result.putExtra("highway", highway.isChecked());
				setResult(RESULT_OK, result);
				finish();
			}
		});
	}
}
