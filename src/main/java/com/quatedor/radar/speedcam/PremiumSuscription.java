/*
 * Shows a subscription picker with three plans, priced from the store details that launch passes
 * in through the intent, and reports the choice back to the caller as an activity result. onCreate
 * reads the prices and works out each longer plan's saving against paying monthly. It then builds
 * the check box labels and preselects a plan; the boxes' listener is already attached at that
 * point, so preselection runs onCheckedChanged. onCheckedChanged keeps at most one box checked and
 * stores the plan number in selectedPlan, which the purchase button returns under "sub". Every way
 * out other than a purchase with a plan selected ends with a cancelled result.
 */
package com.quatedor.radar.speedcam;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.quatedor.radar.speedcam.mapbox.R;

import java.util.Locale;

public class PremiumSuscription extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {
	
	private CheckBox oneMonthBox;
	private CheckBox sixMonthBox;
	private CheckBox twelveMonthBox;
	private Button purchaseButton;
	/**
	 * 1, 2 or 3 for the one-, six- or twelve-month box, and 0 when no box is checked; it starts at
	 * 2 to match the six-month box that onCreate normally preselects.
	 */
	private int selectedPlan = 2;
	
	/**
	 * Launches the premium suscription dialog.
	 *
	 * @param activity the requesting activity
	 */
	public static void launch(final Activity activity, SkuDetailsHolder[] skuDetailsHolders) {
		
		// Expects at least three holders, in one-, six- and twelve-month order, which is how
		// onCreate reads them back. Each plan passes both its display string, used in the labels,
		// and its amount in micros, used for the discount arithmetic.
		Intent intent = new Intent(activity, PremiumSuscription.class);
		intent.putExtra("price1", skuDetailsHolders[0].getSkuDetails().getPrice());
		intent.putExtra("price2", skuDetailsHolders[1].getSkuDetails().getPrice());
		intent.putExtra("price3", skuDetailsHolders[2].getSkuDetails().getPrice());
		
		intent.putExtra("price1f", skuDetailsHolders[0].getSkuDetails().getPriceAmountMicros());
		intent.putExtra("price2f", skuDetailsHolders[1].getSkuDetails().getPriceAmountMicros());
		intent.putExtra("price3f", skuDetailsHolders[2].getSkuDetails().getPriceAmountMicros());
		
		// The caller receives this dialog's result in its onActivityResult under request code
		// 1927.
		activity.startActivityForResult(intent, 1927);
	}
	
	/**
	 * Multiplies the number inside a store price string and puts it back in place, keeping the
	 * currency text around it. For example "$4.99" with value 6 strips to "4.99" and parses to
	 * 4.99; that is not whole, so it keeps two decimals and becomes "$29.94". "5 €" with 12 is
	 * whole, so it becomes "60 €". A comma decimal is read as a dot, and the new number is written
	 * with a dot because of Locale.US.
	 */
	private String formatDiscountedPrice(String currency, int value) {
		try {
			String elements_pattern = "%.2f";
			// Only digits, dots and commas are kept, so currency symbols and spaces drop out; a
			// string the parser then rejects sends control to the catch, which returns the price
			// unchanged.
			String digits = currency.replaceAll("[^\\.,0123456789]", "");
			float elmes = Float.parseFloat(digits.replace(",", "."));
			
			// The number of decimals shown is chosen from the unit price: none for a whole amount,
			// otherwise one or two.
			if (elmes % 1 == 0) {
				elements_pattern = "%.0f";
			} else if (elmes % 0.1 == 0) {
				elements_pattern = "%.1f";
			}
			elmes = elmes * value;
			
			// Only the numeric part is replaced, so a symbol before or after the number keeps its
			// position.
			currency = currency.replace(digits, String.format(Locale.US, elements_pattern, elmes));
		} catch (Exception e) {
			//Keep the price unchanged if it can't be parsed
		}
		return currency;
	}
	
	/**
	 * Gives the toolbar a yellow-tinted star and the subscription title, and wires its close
	 * button to cancel; it must run after setContentView, which provides bg_toolbar.
	 */
	private void setupToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.bg_toolbar);
		Drawable ic_star = VectorDrawableCompat.create(getResources(), R.drawable.ic_star_black_24dp, null);
		ic_star.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.activity_yellow), PorterDuff.Mode.SRC_ATOP);
		toolbar.setNavigationIcon(ic_star);
		toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.black));
		toolbar.setTitle(getString(R.string.subcription_title));
		View close_button = (View) toolbar.findViewById(R.id.close_button);
		close_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				Intent data = new Intent();
				// 0 is RESULT_CANCELED, and the empty intent carries no "sub" extra.
				setResult(0, data);
				finish();;
			}
		});
		setSupportActionBar(toolbar);
		
		
	}
	
	/**
	 * Makes the three boxes behave like radio buttons that can also all be cleared. Checking one
	 * records its plan and unchecks the other two. Those setChecked(false) calls re-enter this
	 * method in the else branch, where the still-checked box prevents a reset. Only when the user
	 * unchecks the last checked box does selectedPlan become 0 and the button turn into a grey
	 * cancel button.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		if (buttonView.isChecked()) {
			
			switch (buttonView.getId()) {
				case R.id.subcription_1month:
					selectedPlan = 1;
					sixMonthBox.setChecked(false);
					twelveMonthBox.setChecked(false);
					break;
				case R.id.subcription_6month:
					selectedPlan = 2;
					oneMonthBox.setChecked(false);
					twelveMonthBox.setChecked(false);
					break;
				case R.id.subcription_12month:
					selectedPlan = 3;
					sixMonthBox.setChecked(false);
					oneMonthBox.setChecked(false);
					break;
			}
			// Restores the yellow purchase look in case the button was showing the cancel state.
			purchaseButton.setText(getString(R.string.subcription_purchase));
			purchaseButton.setBackgroundResource(R.drawable.buttonselectoryellow);
			
		} else {
			
			if (!oneMonthBox.isChecked() && !sixMonthBox.isChecked() && !twelveMonthBox.isChecked()) {
				selectedPlan = 0;
				purchaseButton.setText(getString(R.string.subcription_cancel));
				purchaseButton.setBackgroundResource(R.drawable.buttonselectorgrey);
			}
		}
	}
	
	/**
	 * Order matters here: views are looked up before the landscape adjustments use them, and
	 * listeners are attached before the preselection at the end so that setChecked(true) also sets
	 * selectedPlan.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subscription);
		setupToolbar();
		
		//Setup click listener for exiting
		findViewById(R.id.background).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Finishing without setResult leaves the default cancelled result.
				finish();
			}
		});
		
		boolean isTablet = getResources().getBoolean(R.bool.isTablet);
		
		final int orientation = getResources().getConfiguration().orientation;
		
		//Setup the text button
		findViewById(R.id.text_scroll).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				Intent data = new Intent();
				setResult(0, data);
				finish();
			}
		});
		//Setup purchase button
		purchaseButton = (Button) findViewById(R.id.alert_btn);
		
		//Setup 1 month split
		oneMonthBox = (CheckBox) findViewById(R.id.subcription_1month);
		
		//Setup 6 months split
		sixMonthBox = (CheckBox) findViewById(R.id.subcription_6month);
		
		//Setup 12 months split
		twelveMonthBox = (CheckBox) findViewById(R.id.subcription_12month);
		
		//Adjust view if needed
		if (orientation == Configuration.ORIENTATION_LANDSCAPE && !isTablet) {
			
			//Calculating density
			float scale = getResources().getDisplayMetrics().density;
			// Converts dp to pixels with rounding: at density 2.0, 12 dp gives (int)(24 + 0.5) =
			// 24 px and 30 dp gives 60 px.
			int a = (int) (12.0F * scale + 0.5F);
			int b = (int) (6.0F * scale + 0.5F);
			int c = (int) (30.0F * scale + 0.5F);
			
			//Hiding the header and shrinking the text views
			findViewById(R.id.aux).setVisibility(View.GONE);
			final TextView subcription_body2 = (TextView) findViewById(R.id.subcription_body2);
			// Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so these sizes are in dp.
			subcription_body2.setTextSize(1, 12);
			oneMonthBox.setTextSize(1, 12);
			sixMonthBox.setTextSize(1, 12);
			twelveMonthBox.setTextSize(1, 12);
			oneMonthBox.setPadding(a, b, a, b);
			sixMonthBox.setPadding(a, b, a, b);
			twelveMonthBox.setPadding(a, b, a, b);
			final TextView fire = (TextView) findViewById(R.id.fire);
			fire.setTextSize(1, 10);
			purchaseButton.setTextSize(1, 14);
			View v = findViewById(R.id.scrollView);
			v.setPadding(0, 0, 0, c);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) purchaseButton.getLayoutParams();
			params.height = c;
			purchaseButton.setLayoutParams(params);
			// a is reused for a 2 dp margin above and below subcription_body2.
			a = (int) (2.0F * scale + 0.5F);
			final RelativeLayout.LayoutParams par = (RelativeLayout.LayoutParams) subcription_body2.getLayoutParams();
			par.setMargins(0, a, 0, a);
			subcription_body2.setLayoutParams(par);
		}
		
		//Set listeners for check box
		oneMonthBox.setOnCheckedChangeListener(this);
		sixMonthBox.setOnCheckedChangeListener(this);
		twelveMonthBox.setOnCheckedChangeListener(this);
		
		//Getting data from the intent
		final Intent intent = getIntent();
		String price1 = intent.getStringExtra("price1");
		String price2 = intent.getStringExtra("price2");
		String price3 = intent.getStringExtra("price3");
		
		// Amounts are in micros, that is millionths of the currency unit, and 0 is the fallback
		// when an extra is missing.
		double priceJ = intent.getLongExtra("price1f", 0);
		long priceK = intent.getLongExtra("price2f", 0);
		long priceD = intent.getLongExtra("price3f", 0);
		
		// Reference costs of paying the one-month price for 6 and for 12 months, in micros.
		double priceF = priceJ * 6;
		double priceH = priceJ * 12;
		
		// Struck-through comparison prices shown beside the six- and twelve-month offers.
		final String priceForMonthFinal = formatDiscountedPrice(price1, 6);
		final String priceForYearFinal = formatDiscountedPrice(price1, 12);
		
		// Saving in whole percent against paying monthly. With 2,990,000 per month and 14,990,000
		// for six months, 14.99 / 17.94 ≈ 0.8356, and 1 − 0.8356 ≈ 0.164 rounds to 16. priceK and
		// priceD are reused to hold these percentages.
		priceK = Math.round((1 - (double) priceK / priceF) * 100);
		priceD = Math.round((1 - (double) priceD / priceH) * 100);
		String months = getString(R.string.subcription_1month);
		String months2 = getString(R.string.subcription_6month);
		String months3 = getString(R.string.subcription_12month);
		
		//Setup text
		Spanned text1 = Html.fromHtml(
						String.format("%s <span style=\"color:#ff6f00\"><b>%s</b></span>", months, price1));
		// Each longer-plan label shows the plan name, the bold orange price, the grey
		// struck-through monthly equivalent and the saving; %% prints a literal percent sign,
		// giving for example "(-16%)".
		Spanned text2 = Html.fromHtml(String.format("%s <span style=\"color:#ff6f00\"><b>%s</b></span> " +
						"<span style=\"color:#808080\"><s>%s</s></span><small><span style=\"color:#ff6f00\">" +
						"(-%s%%)</span></small>", months2, price2, priceForMonthFinal, priceK));
		Spanned text3 = Html.fromHtml(String.format("%s <span style=\"color:#ff6f00\"><b>%s</b></span> " +
						"<span style=\"color:#808080\"><s>%s</s></span><small><span style=\"color:#ff6f00\">" +
						"(-%s%%)</span></small>", months3, price3, priceForYearFinal, priceD));
		
		//Break the lines and adjust margins when the texts are too long
		if ((price2.length() >= 9 || text1.length() >= 32 || text2.length() >= 29 || text3.length() >= 32)) {
			
			// On phones, hides text_2 and pulls aux up by a 13 dp negative top margin to make room
			// for the taller two-line labels; tablets keep their layout and only get the line
			// breaks below.
			if (!isTablet) {
				//Setup density
				float scale = getResources().getDisplayMetrics().density;
				int eqqsw = (int) (13.0F * scale + 0.5F);
				
				//Remove text views and add surrounding margins
				RelativeLayout aux = (RelativeLayout) findViewById(R.id.aux);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) aux.getLayoutParams();
				params.setMargins(0, -eqqsw, 0, 0);
				aux.setLayoutParams(params);
				findViewById(R.id.text_2).setVisibility(View.GONE);
			}
			// Rebuilt with a line break after the plan name and with the saving nested in two
			// small tags.
			text1 = Html.fromHtml(
							String.format("%s<br /><span style=\"color:#ff6f00\"><b>%s</b></span>", months, price1));
			text2 = Html.fromHtml(String.format("%s<br /><span style=\"color:#ff6f00\"><b>%s</b></span> " +
							"<span style=\"color:#808080\"><s>%s</s></span><small>" +
							"<small><span style=\"color:#ff6f00\">(-%s%%)</span></small></small>", months2, price2,
						priceForMonthFinal, priceK));
			text3 = Html.fromHtml(String.format("%s<br /><span style=\"color:#ff6f00\"><b>%s</b></span> " +
							"<span style=\"color:#808080\"><s>%s</s></span><small>" +
							"<small><span style=\"color:#ff6f00\">(-%s%%)</span></small></small>", months3, price3,
						priceForYearFinal, priceD));
		}
		
		//Set text of check boxes
		oneMonthBox.setText(text1);
		sixMonthBox.setText(text2);
		twelveMonthBox.setText(text3);
		
		//Check previous purchase
		if (BillingManager.purchaseToken != null && !BillingManager.purchaseToken.isEmpty()) {
			if (BillingManager.purchasedSku != null && !BillingManager.purchasedSku.isEmpty()) {
				
				// Owners of monthly or 12months get the six-month box preselected, and owners of
				// 6months get twelve months; without a token or SKU, six months is the default.
				switch (BillingManager.purchasedSku) {
					case "monthly":
						oneMonthBox.setEnabled(false);
						// setChecked(true) fires onCheckedChanged, which sets selectedPlan to
						// match.
						sixMonthBox.setChecked(true);
						break;
					case "12months":
						twelveMonthBox.setEnabled(false);
						sixMonthBox.setChecked(true);
						break;
					case "6months":
						sixMonthBox.setEnabled(false);
						twelveMonthBox.setChecked(true);
						break;
				}
			} else {
				sixMonthBox.setChecked(true);
			}
		} else {
			sixMonthBox.setChecked(true);
		}
		//Edit purchase button text and background
		purchaseButton.setText(R.string.subcription_purchase);
		purchaseButton.setBackgroundResource(R.drawable.buttonselectoryellow);
		purchaseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Intent data = new Intent();
				// "sub" carries 1, 2 or 3 for the chosen plan, or 0 together with RESULT_CANCELED
				// when every box was cleared.
				data.putExtra("sub", selectedPlan);
				
				if (selectedPlan != 0) {
					setResult(RESULT_OK, data);
				} else {
					setResult(RESULT_CANCELED, data);
				}
				finish();
			}
		});
	}
	
	/**
	 * Whenever the system saves this activity's state, for example when it goes to the background,
	 * the dialog sets a cancelled result and finishes instead of keeping its selection.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Intent data = new Intent();
		setResult(0, data);
		finish();;
	}
}
