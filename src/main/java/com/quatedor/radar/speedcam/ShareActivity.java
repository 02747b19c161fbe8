/*
 * Builds and shows a share preview for a map point. startShare checks for a network and takes a
 * street address from the point or through reverse geocoding. shareMapSnapshot then builds a link
 * with slightly shifted coordinates and renders a Mapbox snapshot around the map's current camera
 * target with the point's marker drawn on it. It saves the snapshot as a JPEG in the app's files
 * directory and starts this activity with the text, link and file path as extras. onCreate shows
 * that preview, share sends the checked parts through a system chooser, and the progress bar
 * passed in is hidden in the snapshot callback whether saving succeeds or fails.
 */
package com.quatedor.radar.speedcam;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import app.radar.ParcelableLatLng;
import app.radar.vote.NetworkHelper;
import app.radar.vote.ReverseGeocodeTask;
import app.radar2.CameraPoint;
import app.mapmarker.MapIconLoader;

import com.quatedor.radar.speedcam.mapbox.R;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.snapshotter.MapSnapshot;
import com.mapbox.mapboxsdk.snapshotter.MapSnapshotter;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Random;

public class ShareActivity extends AppCompatActivity {
	
	private CheckBox nameCheckBox;
	private CheckBox linkCheckBox;
	private CheckBox screenshotCheckBox;
	private TextView shareText;
	/**
	 * Both come from the intent extras in onCreate and are read in share.
	 */
	private String shareLink;
	private String imagePath;
	
	/**
	 * Runs asynchronously: it returns once the snapshotter starts, and the callback writes the
	 * file and launches the preview. Type 100 is handled as the user's own car, which is shared at
	 * its exact position with link type 1.
	 */
	private static void shareMapSnapshot(final Context context, final CameraPoint point,
	                                     final MapboxMap mapboxMap, final String address, final ProgressBar progBar, final String countrySer) {
		int linkType = 1;
		double lonFactor, latFactor;
		String name;
		
		//Lon lat
		if (point.getType() == 100) {
			
			//No offset for the own car
			lonFactor = latFactor = 1.0;
			name = context.getString(R.string.mycar);
			
		} else {
			if (point.getType() < 4) {
				
				//Get name
				name = new RadarHelper(context).getRadarTitle(point.getType(), point.getSpeed(), point.getName());
			} else {
				name = point.getName();
			}
			final Random r = new Random();
			
			//Slightly shift the shared position
			lonFactor = 1D + (r.nextDouble() - r.nextInt(2)) / 7000D;
			latFactor = 1D + (r.nextDouble() - r.nextInt(2)) / 6500D;
			linkType = point.getType();
		}
		
		//Build the link
		StringBuilder titleBuilder = new StringBuilder();
		titleBuilder.append("http://")
				.append(context.getString(R.string.url))
				.append(context.getString(R.string.urlLink))
				.append("?");
		// A fixed English symbol set keeps '.' as the decimal separator whatever the device
		// locale, and "#.####" writes at most four decimals without trailing zeros, so 40.1200
		// prints as 40.12.
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ENGLISH);
		symbols.setDecimalSeparator('.');
		DecimalFormat df = new DecimalFormat("#.####", symbols);
		titleBuilder.append("lat=")
				.append(df.format(point.getLatitude() * latFactor)).append("&");
		titleBuilder.append("lng=")
				.append(df.format(point.getLongitude() * lonFactor)).append("&");
		titleBuilder.append("country=")
				.append(countrySer).append("&")
				.append("type=").append(linkType);
		final String link = titleBuilder.toString();
		// Taken now, so the file name is fixed before the asynchronous snapshot completes.
		final long timestamp = System.currentTimeMillis();
		
		//Snapshotter
		final MapSnapshotter.Options snapshotterBuilder = new MapSnapshotter.Options(700, 900);
		final CameraPosition cameraPosition = mapboxMap.getCameraPosition();
		snapshotterBuilder.withCameraPosition(new CameraPosition.Builder()
				.target(cameraPosition.target).zoom(15.0).tilt(0).build());
		snapshotterBuilder.withLogo(false);
		
		if (mapboxMap.getStyle() != null) {
			snapshotterBuilder.withStyle(mapboxMap.getStyle().getUri());
		}
		
		final MapSnapshotter snapshotter = new MapSnapshotter(context, snapshotterBuilder);
		snapshotter.start(new MapSnapshotter.SnapshotReadyCallback() {
			@Override
			public void onSnapshotReady(MapSnapshot snapshot) {
				
				try {
					File imagesDir = new File(context.getFilesDir(), "images");
					
					if (!imagesDir.exists()) {
						
						imagesDir.mkdirs();
					}
					// The image goes to files/images/<timestamp>.jpg in internal storage; share
					// later exposes it through FileProvider.
					File file = new File(imagesDir, timestamp + ".jpg");
					if (!file.exists()) {
						
						file.createNewFile();
					}
					// The marker drawable is found at run time by the name MapIconLoader gives for
					// the point.
					Bitmap snapshotBitmap = overlayMarker(snapshot.getBitmap(),
							BitmapFactory.decodeResource(context.getResources(),
									context.getResources().getIdentifier(new MapIconLoader(context).getIconName(point), "drawable",
											context.getPackageName())), context, point);
					
					//Finish bitmap snapshot
					try (FileOutputStream out = new FileOutputStream(file)) {
						// Quality 100 is the highest JPEG setting, and try-with-resources closes
						// the stream even if compress fails.
						snapshotBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
						out.flush();
					}
					Intent previewIntent = new Intent(context, ShareActivity.class);
					// The preview text is the name alone, or the name, a newline and the address
					// when one was found.
					if (address != null) {
						previewIntent.putExtra(Intent.EXTRA_TEXT, name + "\n" + address);
					} else {
						previewIntent.putExtra(Intent.EXTRA_TEXT, name);
					}
					previewIntent.putExtra("link", link);
					previewIntent.putExtra(Intent.EXTRA_STREAM, file.getPath());
					progBar.setVisibility(View.GONE);
					context.startActivity(previewIntent);
				} catch (Throwable e) {
					e.printStackTrace();
					progBar.setVisibility(View.GONE);
					Toast.makeText(context, context.getString(R.string.error), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * Start share dialog.
	 *
	 * @param point Point to share
	 */
	public static void startShare(final CameraPoint point, final Context context,
	                              final MapboxMap map, final ProgressBar progBar, final String countrySer) {
		// Shows the progress bar and passes the point on to shareMapSnapshot, either directly with
		// its stored address or after geocoding its coordinates.
		NetworkHelper network = new NetworkHelper();
		
		//No connection available
		if (!network.isMobileConnected(context) && !network.isWifiConnected(context)) {
			Toast.makeText(context, context.getString(R.string.error_subtitle),
					Toast.LENGTH_SHORT).show();
			return;
		}
		
		//Getting address
		final ReverseGeocodeTask.AddressListener listener = new ReverseGeocodeTask.AddressListener() {
			
			@Override
			public void onAddress(final Address address) {
				String mark = null;
				
				if (address != null) {
					// Joins street and house number, so "Main St" and "12" give "Main St 12". With
					// no street the address stays null, and with no number only the street is
					// used.
					mark = address.getThoroughfare();
					if (mark != null && address.getSubThoroughfare() != null) {
						mark += " " + address.getSubThoroughfare();
					}
				}
				shareMapSnapshot(context, point, map, mark, progBar, countrySer);
			}
		};
		progBar.setVisibility(View.VISIBLE);
		
		//Starting address
		if (point.getAddress() != null) {
			shareMapSnapshot(context, point, map, point.getAddress(), progBar, countrySer);
		} else {
			// Keeps the progress bar visible when the geocoding task begins.
			final ReverseGeocodeTask.PreExecuteListener pre = new ReverseGeocodeTask.PreExecuteListener() {
				@Override
				public void onPreExecute() {
					progBar.setVisibility(View.VISIBLE);
				}
			};
			new ReverseGeocodeTask(context, new ParcelableLatLng(point.getLatitude(),
					point.getLongitude()), pre, listener, true);
		}
	}
	
	/**
	 * Returns a new bitmap of the snapshot's size and config, with the map copied in and the
	 * marker drawn on top, leaving the snapshot bitmap itself untouched.
	 */
	private static Bitmap overlayMarker(Bitmap map, Bitmap marker, Context context,
	                                    CameraPoint point) {
		
		Bitmap snapshotBitmap = Bitmap.createBitmap(map.getWidth(),
				map.getHeight(), map.getConfig());
		Canvas canvas = new Canvas(snapshotBitmap);
		canvas.drawBitmap(map, new Matrix(), null);
		
		//Overlay direction if available
		if (point.getDirection() != 0) {
			// Reached only for a non-zero direction, so an exact 0 draws no arrow. Rotating
			// through createBitmap enlarges the bounds to fit the turned arrow, so the centring
			// below uses the rotated size.
			Bitmap arrow = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_arrow);
			float direction = point.getDirection();
			Matrix matrix = new Matrix();
			matrix.setRotate(direction);
			Bitmap rotatedArrow = Bitmap.createBitmap(arrow, 0, 0, arrow.getWidth(),
					arrow.getHeight(), matrix, true);
			canvas.drawBitmap(rotatedArrow, map.getWidth() / 2 - rotatedArrow.getWidth() / 2,
					map.getHeight() / 2 - rotatedArrow.getHeight() / 2, null);
		}
		
		//Overlay point
		canvas.drawBitmap(marker,
				map.getWidth() / 2 - marker.getWidth() / 2, map.getHeight() / 2 - marker.getHeight(), null);
		// The marker is centred horizontally with its bottom edge on the image centre; on a
		// 700×900 snapshot a 60×80 marker is drawn from (320, 370).
		return snapshotBitmap;
	}
	
	/**
	 * Gives the share toolbar a grey-tinted share icon and title.
	 */
	private void setupToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.share_toolbar);
		Drawable shareIcon = VectorDrawableCompat.create(getResources(), R.drawable.ic_share_black_24dp,
				null);
		shareIcon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.activity_grey),
				PorterDuff.Mode.SRC_ATOP);
		toolbar.setNavigationIcon(shareIcon);
		toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.activity_grey));
		toolbar.setTitle(R.string.share);
		setSupportActionBar(toolbar);
	}
	
	/**
	 * Fills the preview from the extras set by shareMapSnapshot; missing strings default to empty.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		nameCheckBox = (CheckBox) findViewById(R.id.share_name);
		linkCheckBox = (CheckBox) findViewById(R.id.share_link);
		screenshotCheckBox = (CheckBox) findViewById(R.id.share_screenshot);
		screenshotCheckBox.setVisibility(View.GONE);
		final ImageView image = (ImageView) findViewById(R.id.share_image);
		image.setVisibility(View.GONE);
		shareText = (TextView) findViewById(R.id.share_et);
		// The image and the screenshot box both end up visible.
		image.setVisibility(View.VISIBLE);
		screenshotCheckBox.setVisibility(View.VISIBLE);
		final Bundle extras = getIntent().getExtras();
		imagePath = extras.getString(Intent.EXTRA_STREAM, "");
		shareText.setText(extras.getString(Intent.EXTRA_TEXT, ""));
		shareLink = extras.getString("link", "");
		// The stored value is a plain file path rather than a content URI.
		image.setImageURI(Uri.parse(imagePath));
		setupToolbar();
	}
	
	/**
	 * Builds an ACTION_SEND intent from the three boxes: the screenshot box chooses between a JPEG
	 * attachment and plain text, and the name and link boxes decide the text.
	 */
	public void share(final View v) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		if (screenshotCheckBox.isChecked()) {
			// The authority is the package name plus ".fileprovider" and must match the app's
			// declared FileProvider; the read grant lets the receiving app open the image.
			String authority = String.format("%s.fileprovider", getPackageName());
			Uri photoURI = FileProvider.getUriForFile(getApplicationContext(), authority,
					new File(imagePath));
			intent.setType("image/jpeg");
			intent.putExtra(Intent.EXTRA_STREAM, photoURI);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			intent.setType("text/plain");
		}
		// This value is overwritten below by the assembled text.
		intent.putExtra(Intent.EXTRA_TEXT, shareText.getText());
		
		String shareContent = "";
		
		if (nameCheckBox.isChecked()) shareContent += shareText.getText();
		if (linkCheckBox.isChecked()) {
			// A newline separates name and link only when both are included; with neither box
			// checked the text is empty.
			if (!shareContent.isEmpty()) {
				shareContent += "\n";
			}
			shareContent += shareLink;
			
		}
		intent.putExtra(Intent.EXTRA_TEXT, shareContent);
		startActivity(Intent.createChooser(intent, getString(R.string.share)));
	}
}
