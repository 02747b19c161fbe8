/*
 * Shows a name-sorted list of countries with flags, lets the user pick one, and downloads that
 * country's database through DbDownloader before returning the choice to the calling activity.
 * onCreate loads the countries, reads the launch flags, wires the list clicks and preselects the
 * device's country. A click runs selectCountryAt, either directly or after a confirmation dialog.
 * CountryCheckCallback then finishes with RESULT_OK or shows a retry dialog, reaching this
 * activity's private state through the static accessors at the end. A single progressDialog field
 * holds the loading, confirmation and error dialogs in turn, and resultSent decides in onDestroy
 * whether the caller sees RESULT_CANCELED.
 */
package com.quatedor.radar.speedcam.CountrySelector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import app.radar.vote.NetworkHelper;

import com.quatedor.radar.speedcam.RadarHelper;
import com.quatedor.radar.speedcam.mapbox.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import cn.pedant.SweetAlert.SweetAlertDialog;

public class CountrycodeActivity extends AppCompatActivity {

    /**
     * Filled once in onCreate and already sorted by name; the adapter gets this same list, so
     * click positions index straight into it, and reordering it without notifying the adapter
     * would make clicks point at other countries.
     */
    private final List<Country> countries = new ArrayList<>();
    /**
     * True when the caller passed "bundle_type". It swallows the back button, enables the
     * confirm-before-switching dialog, drops the toolbar subtitle and turns on writing the
     * automatic-country preference.
     */
    private boolean isInitialSetup;
    /**
     * Read from "bundle_update" and only handed on to CountryListAdapter.
     */
    private boolean isUpdate;
    /**
     * Set to true through setResultSent by CountryCheckCallback just before it finishes with
     * RESULT_OK; onDestroy reads it so that result is not replaced with RESULT_CANCELED.
     */
    private boolean resultSent = false;
    /**
     * Holds the downloader from the latest selectCountryAt call; onStop cancels whichever one is
     * held here.
     */
    private DbDownloader downloader;
    /**
     * Set only by preselectCurrentCountry; while it is null, a click skips the confirmation dialog
     * even during initial setup.
     */
    private Country selectedCountry;
    /**
     * One slot for whichever dialog is current: the loading spinner, the confirmation prompt, or
     * the error and retry dialog set by CountryCheckCallback.
     */
    private SweetAlertDialog progressDialog;

    /**
     * A non-static inner class, so each instance keeps a reference to the enclosing activity and
     * can only be created from an activity instance; this is why loadCountries is an instance
     * method.
     */
    public class Country {
        /**
         * position is the 1-based index of the name in R.array.countries, stored as text. It stays
         * fixed after sorting and is used as the download key, as the suffix of the "dbversion"
         * preference key and as the "countrycode" result extra.
         */
        private final String position, isoCode;
        /**
         * selected starts false as a Java default; in this file only preselectCurrentCountry sets
         * it, and saveAutomaticCountry reads it.
         */
        boolean selected, highlighted = false;
        private final String name;
        private final Drawable flag;

        Country(String name, String position, Drawable flag, String isoCode) {
            this.name = name;
            this.flag = flag;
            this.position = position;
            this.isoCode = isoCode;
        }

        public String getPosition() {
            return position;
        }

        public Drawable getFlag() {
            return flag;
        }

        public String getIsoCode() {
            return isoCode;
        }

        public String getName() {
            return name;
        }

        public boolean isHighlighted() {
            return highlighted;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setHighlighted(boolean high) {
            highlighted = high;
        }

        void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    /**
     * During initial setup back presses do nothing, so the screen closes through the RESULT_OK
     * paths in CountryCheckCallback rather than the back button.
     */
    @Override
    public void onBackPressed() {
        if (!isInitialSetup)
            super.onBackPressed();
    }

    /**
     * Writes true only when the chosen country is the preselected one, this is initial setup, and
     * CountryUpdater.detectCountry() returns non-null. Because && short-circuits, detectCountry()
     * runs only when the first two checks hold, and picking any other country writes false.
     */
    private void saveAutomaticCountry(Country selectedCountry){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
       CountryUpdater countryUpdater = new CountryUpdater(this);
        prefs.edit().putBoolean(getString(R.string.pref_key_automatic_country),selectedCountry.selected && isInitialSetup && countryUpdater.detectCountry() != null).apply();
    }

    /**
     * index is a position in the sorted list, delivered by the ListView or kept by
     * CountryCheckCallback for a retry. Each call shows a fresh loading dialog titled with that
     * country's name and starts a new download whose callback finishes the activity or offers a
     * retry.
     */
    private void selectCountryAt(int index, SharedPreferences prefs) {
        // A previous progressDialog still showing gets dismissWithAnimation() before the field is overwritten, since
        // no reference to it remains afterwards.
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismissWithAnimation();
        }
        NetworkHelper networkHelper = new NetworkHelper();
        String networkClass = networkHelper.getNetworkClass(getApplicationContext());

        String text = getString(R.string.loading);
        // A "2G" network class adds the slow-connection note to the loading text on a new line.
        if(networkClass.equals("2G"))
            text = text+"\n"+getString(R.string.slowConnection);

        progressDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE)
                .setTitleText(countries.get(index).getName())
                .setContentText(text);
        progressDialog.show();
        // Not cancellable, so the user cannot close the spinner while the download runs; the
        // callback and onStop are what remove it.
        progressDialog.setCancelable(false);

        Country country = countries.get(index);
        // A new DbDownloader is made for every attempt and replaces the one in the field, so
        // onStop reaches only the most recent one.
        downloader = new DbDownloader(this);
        // The preference is written before the download result is known, so it stays as written
        // even if the download then fails and the retry dialog appears.
        if(isInitialSetup)
            saveAutomaticCountry(country);
        // The callback keeps index and prefs so that a retry can call this method again with
        // exactly the same arguments.
        downloader.download(country.getPosition(), false, new CountryCheckCallback(this, country, prefs, index));
    }

    /**
     * Gets the device country code, marks the first Country whose isoCode is exactly equal as
     * selected, scrolls the list to it and remembers it in selectedCountry. A null or empty code,
     * no match, or any exception leaves nothing preselected.
     */
    private void preselectCurrentCountry(ListView list, ArrayAdapter<Country> adapter) {
        try {
            RadarHelper radarHelper = new RadarHelper(getApplicationContext());
            String cc = radarHelper.getCountryCode();

            if (cc == null || cc.isEmpty())
                return;

            for (Country country : countries) {
            if (country.getIsoCode().equals(cc)) {
                country.setSelected(true);
                // indexOf gives the position in the sorted list, which is the position the
                // ListView shows.
                list.setSelection(countries.indexOf(country));
                selectedCountry = country;
                // Lets the adapter redraw the rows now that one Country carries the selected flag.
                adapter.notifyDataSetChanged();
                break;
                    }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Hides the angry_btn view, colors the separator, and sets a tinted globe icon, a blue title
     * and, outside initial setup, a subtitle, then installs the toolbar as the action bar.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.correct_toolbar);
        View angryBtn = findViewById(R.id.angry_btn);
        angryBtn.setVisibility(View.GONE);
        View separator = findViewById(R.id.activity_separated);
        separator.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        Drawable icon = VectorDrawableCompat.create(getResources(), R.drawable.ic_public_black_24dp, null);
        // VectorDrawableCompat.create can return null; the tint is then skipped and
        // setNavigationIcon receives null.
        if (icon != null)
            icon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.activity_blue), PorterDuff.Mode.SRC_ATOP);

        toolbar.setNavigationIcon(icon);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.activity_blue));
        toolbar.setTitle(R.string.chooseCountry);

        if (!isInitialSetup)
            toolbar.setSubtitle(R.string.choose_updates);

        setSupportActionBar(toolbar);
    }

    /**
     * Builds one Country per name in R.array.countries, pairing each 1-based position with a
     * hard-coded flag and ISO code, then sorts by name. It returns a new list, and onCreate copies
     * it into the field.
     */
    public List<Country> loadCountries(Context context) {
        List<Country> countries = new ArrayList<>();
        String[] names = context.getResources().getStringArray(R.array.countries);
        for (int i = 0; i < names.length; i++) {
            // Example: names[0] gets position "1", the australia flag and "au", and names[9] gets
            // "10", the germany flag and "de".
            String position = Integer.toString(i + 1);
            // Only positions 1 to 80 have a case, so any name beyond the 80th is left out. The
            // flags and codes are paired by index, so the order of the names array has to line up
            // with these cases.
            switch (i + 1) {
                case 1:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.australia), "au"));
                    break;
                case 2:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.italy), "it"));
                    break;
                case 3:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.france), "fr"));
                    break;
                case 4:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.spain), "es"));
                    break;
                case 5:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.usa), "us"));
                    break;
                case 6:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.unitedkingdom), "uk"));
                    break;
                case 7:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.belgium), "be"));
                    break;
                case 8:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.switzerland), "ch"));
                    break;
                case 9:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.austria), "at"));
                    break;
                case 10:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.germany), "de"));
                    break;
                case 11:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.brazil), "br"));
                    break;
                case 12:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.portugal), "pt"));
                    break;
                case 13:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.poland), "pl"));
                    break;
                case 14:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.sweden), "se"));
                    break;
                case 15:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.finland), "fi"));
                    break;
                case 16:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.norway), "no"));
                    break;
                case 17:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.denmark), "dk"));
                    break;
                case 18:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.uae), "ae"));
                    break;
                case 19:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.iran), "ir"));
                    break;
                case 20:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.sa), "sa"));
                    break;
                case 21:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.turkey), "tr"));
                    break;
                case 22:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.ca), "ca"));
                    break;
                case 23:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.czech), "cz"));
                    break;
                case 24:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.argentina), "ar"));
                    break;
                case 25:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.ua), "ua"));
                    break;
                case 26:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.ru), "ru"));
                    break;
                case 27:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.bg), "bg"));
                    break;
                case 28:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.ro), "ro"));
                    break;
                case 29:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.hu), "hu"));
                    break;
                case 30:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.qa), "qa"));
                    break;
                case 31:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.jp), "jp"));
                    break;
                case 32:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.kr), "kr"));
                    break;
                case 33:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.india), "in"));
                    break;
                case 34:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.om), "om"));
                    break;
                case 35:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.ma), "ma"));
                    break;
                case 36:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.nz), "nz"));
                    break;
                case 37:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.za), "za"));
                    break;
                case 38:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.lituania), "lt"));
                    break;
                case 39:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.greece), "gr"));
                    break;
                case 40:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.china), "cn"));
                    break;
                case 41:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.netherlands), "nl"));
                    break;
                case 42:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.luxembourg), "lu"));
                    break;
                case 43:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.iceland), "is"));
                    break;
                case 44:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.dz), "dz"));
                    break;
                case 45:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.andorra), "ad"));
                    break;
                case 46:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.az), "az"));
                    break;
                case 47:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.by), "by"));
                    break;
                case 48:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.ee),"ee"));
                    break;
                case 49:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.hk), "hk"));
                    break;
                case 50:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.co),"co"));
                    break;
                case 51:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.hr),"hr"));
                    break;
                case 52:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.ie), "ie"));
                    break;
                case 53:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.il), "il"));
                    break;
                case 54:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.jo), "jo"));
                    break;
                case 55:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.kw), "kw"));
                    break;
                case 56:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.lv), "lv"));
                    break;
                case 57:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.li), "li"));
                    break;
                case 58:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.my), "my"));
                    break;
                case 59:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.rs), "rs"));
                    break;
                case 60:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.sk), "sk"));
                    break;
                case 61:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.tw), "tw"));
                    break;
                case 62:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.th), "th"));
                    break;
                case 63:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.ba),"ba"));
                    break;
                case 64:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.si),"si"));
                    break;
                case 65:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.cy),"cy"));
                    break;
                case 66:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.eg),"eg"));
                    break;
                case 67:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.mt),"mt"));
                    break;
                case 68:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.sg),"sg"));
                    break;
                case 69:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.mx),"mx"));
                    break;
                case 70:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.uy),"uy"));
                    break;
                case 71:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.ec),"ec"));
                    break;
                case 72:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.py),"py"));
                    break;
                case 73:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.gt),"gt"));
                    break;
                case 74:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.pe),"pe"));
                    break;
                case 75:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.kz),"kz"));
                    break;
                case 76:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.tm),"tm"));
                    break;
                case 77:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.uz),"uz"));
                    break;
                case 78:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.am),"am"));
                    break;
                case 79:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.bh),"bh"));
                    break;
                case 80:
                    countries.add(new Country(names[i], position,
                            ContextCompat.getDrawable(context, R.drawable.chile),"cl"));
                    break;

            }
        }

        // Sorting happens after positions are assigned, so the list follows alphabetical order
        // while each Country keeps the position taken from the array order.
        Collections.sort(countries, new Comparator<Country>() {
            @Override
            public int compare(Country o1, Country o2) {
                // The comparison ignores case, and Collections.sort is stable, so names that are
                // equal apart from case keep their array order.
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });

        return countries;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_correction_dialog);
        // Touches outside a dialog-styled window do not finish the activity, so an outside tap
        // cannot close the picker.
        setFinishOnTouchOutside(false);
        // Countries are loaded before the adapter is created, because the adapter receives this
        // same list.
        countries.addAll(loadCountries(this));

        // Both flags stay false when there are no extras. They are read here, before the adapter
        // and setupToolbar use them.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            isInitialSetup = extras.getBoolean("bundle_type", false);
            isUpdate = extras.getBoolean("bundle_update", false);
        }

        final ListView listView = findViewById(R.id.correct_list);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // The stored pref_country value goes to the adapter with isUpdate; its default "0" equals
        // no Country position, since positions start at "1".
        final CountryListAdapter countryListAdapter = new CountryListAdapter(this,countries, isUpdate,
                prefs.getString(getString(R.string.pref_country), "0"));
        listView.setAdapter(countryListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // Runs from the confirm button of the prompt: it closes that prompt, then starts the
            // download for the tapped index.
            private void confirmSelection(int index, SharedPreferences prefs, SweetAlertDialog d) {
                d.dismissWithAnimation();
                selectCountryAt(index,prefs);
            }

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {

                // The prompt appears only during initial setup, when a country was preselected and
                // the tapped row is a different object. Example: with the device code "de",
                // tapping France shows the prompt, while tapping Germany starts the download at
                // once.
                if (isInitialSetup && selectedCountry != null && listView.getItemAtPosition(index) != selectedCountry) {
                    Country newCountrySelected = (Country) listView.getItemAtPosition(index);
                    // Stored in progressDialog so that onStop dismisses it if the activity stops
                    // while the prompt is open.
                    progressDialog = new SweetAlertDialog(CountrycodeActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                            .setTitleText(getString(R.string.countryTitle))
                            .setContentText(String.format(getString(R.string.country_selected), newCountrySelected.getName()))
                            .setConfirmText(getString(R.string.yes))
                            .setConfirmClickListener(d -> confirmSelection(index, prefs, d))
                            .setCancelText(getString(R.string.cancel));
                    progressDialog.show();
                } else
                    selectCountryAt(index,prefs);
            }
        });

        setupToolbar();
        // Runs last, after the adapter is attached and the toolbar is set, because it scrolls the
        // list and notifies the adapter.
        preselectCurrentCountry(listView, countryListAdapter);
    }

    @Override
    protected void onDestroy() {

        // Unless a success branch already set RESULT_OK, the caller gets RESULT_CANCELED with an
        // empty Intent. A configuration change only rebuilds the screen, so it is not a cancel.
        if (!resultSent && !isChangingConfigurations()) {
            setResult(Activity.RESULT_CANCELED, new Intent());
            finish();
        }

        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen cancels the running download, and nothing restarts it, so on return
        // the user sees the list and has to tap a country again.
        if (downloader != null)
            downloader.cancelDownload();

        // The dialog is closed without animation because the window is going out of view.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    // Access for the download callback and its retry listener
    static SweetAlertDialog getProgressDialog(CountrycodeActivity activity) {
        // Returns the current dialog, which CountryCheckCallback dismisses first; it may be the
        // loading spinner or a dialog that replaced it.
        return activity.progressDialog;
    }

    static void setResultSent(CountrycodeActivity activity, boolean sent) {
        // Called with true just before finish() in both success branches of CountryCheckCallback,
        // so onDestroy leaves RESULT_OK in place.
        activity.resultSent = sent;
    }

    static void setProgressDialog(CountrycodeActivity activity, SweetAlertDialog dialog) {
        // Replaces the reference without dismissing the old dialog; CountryCheckCallback has
        // already dismissed it by then.
        activity.progressDialog = dialog;
    }

    static void selectCountryFromListener(CountrycodeActivity activity, int index, SharedPreferences prefs) {
        // Lets RetryListener run selectCountryAt again with the same list index and preferences,
        // which shows a new loading dialog and starts a new download.
        activity.selectCountryAt(index, prefs);
    }
}
