/*
 * Shows a paywall with three plan prices received as intent extras and returns the chosen plan to
 * the caller as an activity result. start reads the first three SkuDetailsHolder entries, marks
 * MainActivity as having opened the screen, and launches it with request code 1342812. The caller
 * reads "subs_bundl", where 1 is monthly, 2 half-year and 3 yearly. onClick records the choice and
 * shows its indicator, and formatPriceWithUnit derives the per-month label text.
 */
package com.quatedor.radar.speedcam.subscription

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.quatedor.radar.speedcam.MainActivity
import com.quatedor.radar.speedcam.SkuDetailsHolder
import com.quatedor.radar.speedcam.mapbox.R
import com.quatedor.radar.speedcam.mapbox.databinding.SubscriptionBinding
import java.util.Locale

class SubscriptionActivity : AppCompatActivity(), View.OnClickListener {

    // Selected plan: 1, 2 or 3; 0 means none
    private var selectedPlan = 2
    /**
     * When false, onCreate strips every features line mentioning "Wear".
     */
    private var wear = false
    private lateinit var binding: SubscriptionBinding
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = SubscriptionBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.hide()
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
        window.navigationBarColor = ContextCompat.getColor(this, R.color.gm_blue_50)

        binding.monthlyPlan.setOnClickListener(this)
        binding.halfYearPlan.setOnClickListener(this)
        binding.yearlyPlan.setOnClickListener(this)

        val price1 = intent.getStringExtra("price1")!!.replace("\u00A0", "")
        val price2 = intent.getStringExtra("price2")!!.replace("\u00A0", "")
        val price3 = intent.getStringExtra("price3")!!.replace("\u00A0", "")
        intent.getLongExtra("price1f", 0L)
        intent.getLongExtra("price2f", 0L)
        intent.getLongExtra("price3f", 0L)
        val times = intent.getIntExtra("times", 1)
        wear = intent.getBooleanExtra("wear", false)
        // A times value of 0 switches to the alternate title and a larger close button label.
        if (times == 0) {
            binding.titleText?.text = getString(R.string.show_store_listing)
            binding.closeButton.textSize = 17F
            if (MainActivity.showBackToClose) {
                binding.closeButton.text = getString(R.string.back_to_close)
            }
        }

        if (!wear) {
            // The match ignores case, so any line containing "wear" in any casing is dropped.
            binding.featuresText.text = RemoveLinesWithText(binding.featuresText.text.toString(), "Wear")
        }
        binding.monthlyPrice.text = price1
        binding.halfYearPrice.text = price2
        binding.yearlyPrice.text = price3

        // The monthly price is already per month, so it is wrapped as-is instead of being divided.
        binding.monthlyPerMonth.text = String.format("(%s/%s)", price1, getString(R.string.month))
        binding.halfYearPerMonth.text = formatPriceWithUnit(price2, 6)
        binding.yearlyPerMonth.text = formatPriceWithUnit(price3, 12)

        // selectedPlan starts at 2, so subscribing without tapping a plan returns the half-year
        // plan; RESULT_CANCELED is sent only for 0, which onClick never assigns.
        binding.subscribeButton.setOnClickListener { view ->
            val resultIntent = Intent()
            resultIntent.putExtra("subs_bundl", selectedPlan)
            if (selectedPlan != 0) {
                setResult(Activity.RESULT_OK, resultIntent)
            } else {
                setResult(Activity.RESULT_CANCELED, resultIntent)
            }
            finish()
        }

        // Close returns the launching intent itself as result data, so the caller sees
        // RESULT_CANCELED with the original price extras.
        binding.closeButton.setOnClickListener { view ->
            setResult(Activity.RESULT_CANCELED, intent)
            finish()
        }
        // Swaps the store names in the store info text, but only when the literal on the left
        // contains the searched marker.
        if ("googleplayMapboxkotlin".contains("samsung")) {
            var t = binding.storeInfoText.text.toString()
                .replace("Google Play", "Samsung")
            t = t.replace("Play Store", "Galaxy Store")
            binding.storeInfoText.text = t
        }
    }

    private fun RemoveLinesWithText(input: String, text: String): String {
        val lines = input.lines().toMutableList()
        val filtered = lines.filterNot { it.contains(text, ignoreCase = true) }
        return filtered.joinToString("\n")
    }

    override fun onClick(view: View?) {
        // A null view throws here; an id other than the three plans leaves the selection unchanged
        // but still refreshes the indicators.
        when (view!!.id) {
            R.id.halfYearPlan -> {
                selectedPlan = 2
            }

            R.id.monthlyPlan -> {
                selectedPlan = 1
            }

            R.id.yearlyPlan -> {
                selectedPlan = 3
            }
        }
        // Exactly one indicator is visible for any selection from 1 to 3.
        binding.monthlySelected.visibility =
            if (selectedPlan == 1)
                View.VISIBLE
            else
                View.GONE
        binding.halfYearSelected.visibility =
            if (selectedPlan == 2)
                View.VISIBLE
            else
                View.GONE
        binding.yearlySelected.visibility =
            if (selectedPlan == 3)
                View.VISIBLE
            else
                View.GONE
    }

    private fun formatPriceWithUnit(originalPrice: String, perUnit: Int): String {
        return try {
            // Keeps only digits, dots and commas. For example, "60,00 €" with perUnit 12 becomes
            // "60,00", then 60.00, a whole number so "%.0f" is used, giving 60/12 = "5" and "(5
            // €/month)". "€59.99" with perUnit 6 gives 9.998, printed as "10.00".
            val formatted = originalPrice.replace(Regex("[^\\.,0123456789]"), "")
            val pFloat = formatted.replace(",", ".")
            var pFloatF = "%.2f"
            if (pFloat.toFloat().rem(1) == 0f) pFloatF = "%.0f"
            else if (pFloat.toFloat().rem(0.1) == 0.0)
                pFloatF = "%.1f"
            // Locale.US forces a dot decimal separator regardless of device locale.
            val pFloatP = String.format(Locale.US, pFloatF, pFloat.toFloat() / perUnit)
            // The derived number replaces the digit run only if that run appears contiguously in
            // the original; with spaced digits the original text is kept unchanged.
            val result = originalPrice.replace(formatted, pFloatP)
            String.format("(%s/%s)", result, getString(R.string.month))
        } catch (e: Exception) {
            // Unparseable input, such as "1,200.00" turning into "1.200.00", returns the raw price
            // without the per-month wrapper.
            originalPrice
        }
    }

    companion object {
        /**
         * items must hold at least three entries, in monthly, half-year, yearly order, or indexing
         * throws.
         */
        fun start(
            activity: Activity,
            items: Array<SkuDetailsHolder>,
            wear: Boolean,
            times: Int
        ) {
            val newIntent = Intent(activity, SubscriptionActivity::class.java)
            newIntent.putExtra("price1", items[0].formattedPrice())
            newIntent.putExtra("price2", items[1].formattedPrice())
            newIntent.putExtra("price3", items[2].formattedPrice())
            newIntent.putExtra("price1f", items[0].priceAmount())
            newIntent.putExtra("price2f", items[1].priceAmount())
            newIntent.putExtra("price3f", items[2].priceAmount())
            newIntent.putExtra("times", times)
            newIntent.putExtra("wear", wear)
            if (activity is MainActivity) {
                activity.subscriptionOpened = true
            }
            // The caller must match this request code in onActivityResult to receive the chosen
            // plan.
            activity.startActivityForResult(newIntent, 1342812)
        }
    }
}
