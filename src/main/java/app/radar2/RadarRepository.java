/*
 * Holds one country's camera points in memory, split by kind into copy-on-write lists, with a
 * matching set of "nearby" lists cut down to a route. load() clears the local lists and reads a
 * per-country file line by line through parseRadarLine. If the file is missing or yields nothing,
 * it downloads the file, and it then re-links stored votes to the loaded points. fetchRadars
 * separately pulls server-reported points as JSON into serverRadars. updateNearby fills the nearby
 * lists, and while filterActive is set every getter returns those lists instead of the full ones.
 * The remaining methods compute alert distances and heading checks and drive the text-to-speech
 * service through one reused intent.
 */
package app.radar2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import account.AccountSession;
import geo.GeoUtils;
import app.radar.BoundsFilter;
import app.radar.ParcelableLatLng;
import app.radar.vote.CryptoUtils;
import app.radar.vote.SocialsMapTask;

import com.quatedor.radar.speedcam.CountrySelector.DbDownloader;
import com.quatedor.radar.speedcam.RadarHelper;
import com.quatedor.radar.speedcam.TTSService;
import com.quatedor.radar.speedcam.mapbox.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadarRepository {
    
    /**
     * Used for the files directory, default preferences, resources and starting or stopping the
     * speech service.
     */
    private final Context context;
    /**
     * The lists are copy-on-write so readers can iterate while loaders add or remove points.
     * fixedRadars holds type 1, which both file codes "1" and "4" map to.
     */
    private final List<CameraPoint> fixedRadars = new CopyOnWriteArrayList();
    private final List<CameraPoint> mobileRadars = new CopyOnWriteArrayList();
    private final List<CameraPoint> trafficLights = new CopyOnWriteArrayList();
    private final List<CameraPoint> tutorRadars = new CopyOnWriteArrayList();
    private final List<CameraPoint> serverRadars = new CopyOnWriteArrayList();
    /**
     * Each nearby list mirrors one full list and is filled only by collectNearby, which appends,
     * so resetNearby or resetServerNearby must empty it before a refill.
     */
    private final List<CameraPoint> nearbyFixedRadars = new CopyOnWriteArrayList();
    private final List<CameraPoint> nearbyMobileRadars = new CopyOnWriteArrayList();
    private final List<CameraPoint> nearbyTrafficLights = new CopyOnWriteArrayList();
    private final List<CameraPoint> nearbyTutorRadars = new CopyOnWriteArrayList();
    private final List<CameraPoint> nearbyServerRadars = new CopyOnWriteArrayList();
    /**
     * Lazy cache filled once by getAlertRadars from fixed radars and traffic lights whose
     * isAlert() is true.
     */
    private final List<CameraPoint> alertRadars = new CopyOnWriteArrayList();
    /**
     * Set when the cache came out empty. Nothing in this class sets it back, so getAlertRadars
     * stops rescanning for the life of the instance.
     */
    private boolean alertsExhausted = false;
    /**
     * Chooses what the getters return: true gives the nearby lists, false the full lists.
     */
    private boolean filterActive = false;
    /**
     * Not final because loadVotes replaces it with whatever Gson builds from the "radarsvoted"
     * preference.
     */
    private List<CameraPoint> votedRadars = new CopyOnWriteArrayList();
    private boolean initialized = false;
    /**
     * Alert radius in metres, overwritten by load from a preference. The value 0.0 makes
     * computeAlertDistance derive the radius from speed instead.
     */
    private double alertDistance = 500.0;
    /**
     * Reused across calls, so extras from an earlier call stay on it unless overwritten or
     * removed.
     */
    private Intent ttsIntent;
    /**
     * Set by downloadDatabase and never cleared in this class. At most one database download
     * starts per instance, which also stops a reload of an empty downloaded file from downloading
     * again in a loop.
     */
    private boolean loading = false;
    /**
     * Holds the fetch started by fetchRadars until its result callback clears it.
     */
    private AsyncTask downloadTask;
    
    public RadarRepository(Context context) {
        this.context = context;
    }
    
    
    
    /**
     * Reads the file "db_file"+country from the app files directory. A missing file, an exception,
     * or a result with no fixed radars and no traffic lights each lead to downloadDatabase, which
     * reloads through this method on success.
     */
    private void loadDatabase(final String country, int radarsvalue, boolean canshow2) {
        File file = new File(context.getFilesDir() + "/" + "db_file" + country);
        if (!file.exists()) {
            downloadDatabase(country, radarsvalue);
        } else {
            FileInputStream fIn = null;
            BufferedReader myReader = null;
            String decryptedContent = null;
            boolean isEncrypted = false;
            
            try {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                // The per-country preference "dbversion<country>enc" says whether the file holds
                // encrypted bytes rather than comma-separated text.
                isEncrypted = sharedPreferences.getBoolean("dbversion" + country + "enc", false);
                
                if (isEncrypted) {
                    // The whole file is read into one buffer sized from its length before
                    // decryption.
                    int fileSize = (int) file.length();
                    byte[] encryptedData = new byte[fileSize];
                    try {
                        BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
                        bufferedInputStream.read(encryptedData, 0, fileSize);
                        bufferedInputStream.close();
                        decryptedContent = CryptoUtils.decrypt(encryptedData, CryptoUtils.getOrCreateKey(context));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        // Not decryptable: read the file as plain text
                        isEncrypted = false;
                    }
                }
                
                // The file is opened as UTF-8 text on both paths, but the reader is only consumed
                // when the content is treated as plain text.
                fIn = new FileInputStream(file);
                myReader = new BufferedReader(new InputStreamReader(fIn, "UTF-8"));
                // Plain-text lines are parsed with canshow2 false, so their vote column is
                // ignored. Decrypted lines honour the canshow2 argument.
                if (!isEncrypted) {
                    String aDataRow;
                    while ((aDataRow = myReader.readLine()) != null) {
                        parseRadarLine(aDataRow, false);
                    }
                } else if (decryptedContent != null) {
                    // Decrypted content is split on the platform line separator. When an
                    // IOException left decryptedContent null, no lines are parsed here, and the
                    // emptiness check below triggers a download.
                    for (String aDataRow : decryptedContent.split(System.getProperty("line.separator"))) {
                        parseRadarLine(aDataRow, canshow2);
                    }
                }
                
                // If nothing was loaded, download the database
                if (fixedRadars.size() == 0 && trafficLights.size() == 0) {
                    // Only fixed radars and traffic lights count here. A file holding just mobile
                    // or tutor points still triggers a download.
                    downloadDatabase(country, radarsvalue);
                }
                
            } catch (Exception e) {
                downloadDatabase(country, radarsvalue);
                e.printStackTrace();
            } finally {
                try {
                    if (myReader != null) {
                        myReader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Re-links stored votes to freshly loaded points. The vote value picks the list to search: 1
     * searches fixed radars, -1 or -2 searches tutor points, and 3 searches traffic lights. The
     * first point whose latitude equals the voted point's exactly is swapped for the voted object
     * through moveRadar.
     */
    private void matchVotedRadars() {
        for(CameraPoint radar: votedRadars){
            // Voted points of type 4 or above are skipped, so server-reported points never go
            // through this matching.
            if(radar.getType() > 3) continue;
            switch (radar.getVote()) {
                case 1: {
                    for (CameraPoint pr : fixedRadars) {
                        if (pr.getLatitude() == radar.getLatitude()) {
                            moveRadar(radar, pr);
                            break;
                        }
                    }
                    break;
                }
                case -1:
                case -2: {
                    for (CameraPoint pr : tutorRadars) {
                        if (pr.getLatitude() == radar.getLatitude()) {
                            moveRadar(radar, pr);
                            break;
                        }
                    }
                    break;
                }
                case 3: {
                    for (CameraPoint pr : trafficLights) {
                        if (pr.getLatitude() == radar.getLatitude()) {
                            moveRadar(radar, pr);
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }
    
    
    /**
     * Line format is longitude, latitude, type code, then optional speed, vote flag, heading and
     * average, comma-separated. Example "2.35,48.85,1,50" gives a fixed radar at latitude 48.85,
     * longitude 2.35, with text "50", speed 50, heading 0 and a null average.
     */
    private void parseRadarLine(String aDataRow, boolean canshow2) {
        try {
            String[] data = aDataRow.split(",");
            String lng = data[0];
            String lat = data[1];
            String tipo = data[2];
            String info = "0";
            boolean radarvote = false;
            String heading = "0";
            String average = null;
            if (data.length > 3) {
                info = data[3]; // speed
            }
            if (data.length > 4 && canshow2) {
                // The vote flag is read only when canshow2 is true and equals exactly "1".
                radarvote = data[4].equals("1");
            }
            
            if (data.length > 5) {
                heading = data[5];
            }
            if (data.length > 6) {
                average = data[6];
            }
            // Codes "2" and "3" both become type 3, "1" and "4" become type 1, and "5" becomes
            // type 2. Unknown codes are dropped, as is any line whose fields are missing or not
            // numeric.
            switch (tipo) {
                case "2":
                case "3":
                    // traffic light
                    trafficLights.add(new CameraPoint(Double.parseDouble(lat), Double.parseDouble(lng), "semaforo", 3, Integer.parseInt(info), Integer.parseInt(heading), average, radarvote));
                    break;
                case "4":
                case "1":
                    // fixed speed camera
                    fixedRadars.add(new CameraPoint(Double.parseDouble(lat), Double.parseDouble(lng), info, 1, Integer.parseInt(info), Integer.parseInt(heading), average, radarvote));
                    break;
                case "5":
                    // mobile speed camera
                    mobileRadars.add(new CameraPoint(Double.parseDouble(lat), Double.parseDouble(lng), "mobil", 2, Integer.parseInt(info), Integer.parseInt(heading), average, radarvote));
                    break;
                case "-1":
                    // tutor start
                    tutorRadars.add(new CameraPoint(Double.parseDouble(lat), Double.parseDouble(lng), "Tutor-Start", -1, Integer.parseInt(info), Integer.parseInt(heading), average, radarvote));
                    break;
                case "-2":
                    // tutor end
                    tutorRadars.add(new CameraPoint(Double.parseDouble(lat), Double.parseDouble(lng), "Tutor-End", -2, Integer.parseInt(info), Integer.parseInt(heading), average, radarvote));
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Starts nothing when radarsvalue is 0 or a download has already been started by this
     * instance.
     */
    private void downloadDatabase(final String country, final int radarsvalue) {
        if (radarsvalue != 0 && !this.loading) {
            this.loading = true;
            new DbDownloader(context).download(country, true, (success, failed, config) -> {
                if (success && !failed) {
                    // A fresh download reloads the file with canshow2 = true, so vote flags in it
                    // are honoured. A failed download does not reload.
                    loadDatabase(country, radarsvalue, success);
                }
            });
        }
    }
    
    
    
    public void saveVotes() {
        // The whole voted list is serialised with Gson each time, and commit() writes it
        // synchronously.
        String jsonvoted = new Gson().toJson(votedRadars);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("radarsvoted", jsonvoted).commit();
    }
    
    /**
     * Returns d / sqrt(1 + (k² − 1)·sin²θ). At θ = 0 or k = 1 the distance is unchanged, and at θ
     * = 90° it shrinks to d/k. Example: d = 500, k = 2, θ = 90° gives 500 / sqrt(4) = 250.
     */
    private double projectDistance(double radarDistance, double headingFactor, double bearingOffset) {
        double bearingAngle = Math.toRadians(bearingOffset);
        double sinBearing = Math.sin(bearingAngle);
        return radarDistance / Math.sqrt(1 + headingFactor * headingFactor * sinBearing * sinBearing - sinBearing * sinBearing);
    }
    
    /**
     * Expects an object with a "radars" array. serverRadars is cleared only after that array is
     * found, so unparseable JSON leaves the previous server points in place.
     */
    private void parseRadarJson(String jsondata) {
        try {
            JSONArray radars = new JSONObject(jsondata).getJSONArray("radars");
            serverRadars.clear();
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            long today = System.currentTimeMillis();
            String[] radarstitles = context.getResources().getStringArray(R.array.radars_array2values);
            
            for (int i = 0; i < radars.length(); i++) {
                String label;
                try {
                    String rlatitude = radars.getJSONObject(i).getString("latitude");
                    String rlongitude = radars.getJSONObject(i).getString("longitude");
                    int type = radars.getJSONObject(i).getInt("tipo");
                    int vu = radars.getJSONObject(i).getInt("vu");
                    int vd = radars.getJSONObject(i).getInt("vd");
                    int speed = radars.getJSONObject(i).getInt("speed");
                    // An item without "time" is stamped with the current time in the same pattern,
                    // so it still parses to a label with a date.
                    String time = radars.getJSONObject(i).optString("time", fmt.format(today));
                    String adr = radars.getJSONObject(i).optString("address");
                    int heading = (int) radars.getJSONObject(i).getDouble("heading");
                    
                    // Types below 4 are skipped
                    if (type < 4) {
                        continue;
                    }
                    // Types below 4 were skipped above, so type 4 maps to the first title. type
                    // − 4 must be inside radars_array2values.
                    String typeName = radarstitles[type - 4];
                    long timemillis;
                    try {
                        // A parsed time gives a label such as name-"dd:MM:yyyy-HH:mm" in the
                        // device locale. An unparseable time gives timemillis 0 and the bare type
                        // name as the label.
                        Date date = fmt.parse(time);
                        timemillis = date.getTime();
                        label = typeName + "-" + new SimpleDateFormat("dd:MM:yyyy-HH:mm", Locale.getDefault()).format(date.getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                        timemillis = 0;
                        label = typeName;
                    }
                    
                    try {
                        CameraPoint rp = new CameraPoint(Double.parseDouble(rlatitude), Double.parseDouble(rlongitude), label, type, speed, heading, vu, vd, timemillis);
                        rp.setTypeName(typeName);
                        if (adr != null && !adr.isEmpty()) {
                            rp.setAddress(adr);
                        }
                        serverRadars.add(rp);
                    } catch (Exception ee) {
                        // Whether or not the error is a NumberFormatException, the item is dropped
                        // and parsing moves on to the next item.
                        if (ee instanceof NumberFormatException) {
                            continue;
                        }
                    }
                    
                } catch (JSONException | NullPointerException jsone) {
                    // A missing required key or a null element ends the whole loop, keeping the
                    // items already added.
                    break;
                }
            }
        } catch (JSONException | NullPointerException jsona) {
            // invalid or null response
        }
    }
    
    public boolean isDownloadCancelled() {
        // True only while a fetch is stored and has been cancelled. Once the result callback
        // clears downloadTask, this returns false.
        return downloadTask != null && downloadTask.isCancelled();
    }
    
    /**
     * Empties every nearby list and sets the getter mode. When enabled is true, the getters return
     * empty lists until updateNearby refills them.
     */
    public void resetNearby(boolean enabled) {
        nearbyFixedRadars.clear();
        nearbyMobileRadars.clear();
        nearbyTrafficLights.clear();
        nearbyTutorRadars.clear();
        nearbyServerRadars.clear();
        filterActive = enabled;
    }
    
    /**
     * Same as resetNearby but only for server points, to be paired with updateServerNearby.
     */
    public void resetServerNearby(boolean enabled) {
        nearbyServerRadars.clear();
        filterActive = enabled;
    }
    
    public boolean isInitialized() {
        return initialized;
    }
    
    public void setInitialized(boolean value) {
        this.initialized = value;
    }
    
    public boolean isAlertsExhausted() {
        return alertsExhausted;
    }
    
    public boolean isFilterActive() {
        return filterActive;
    }
    
    /**
     * Matches on exact double equality of both coordinates. A result of 0 means no vote is stored,
     * and a stored vote of 0 reads the same.
     */
    public int getVoteState(CameraPoint point) {
        for (CameraPoint rp : votedRadars) {
            if (rp.getLatitude() == point.getLatitude() &&
                    rp.getLongitude() == point.getLongitude()) {
                return rp.getVote();
            }
        }
        return 0;
    }
    
    /**
     * Type 1 or 4 with a positive speed shows the speed as text. Every other point shows its icon
     * from RadarHelper, tinted black.
     */
    public void bindRadarView(CameraPoint point, AppCompatTextView txtSpeed, ImageView image) {
        if ((point.getType() == 1 && point.getSpeed() > 0) ||
                (point.getType() == 4 && point.getSpeed() > 0)) {
            image.setVisibility(View.GONE);
            txtSpeed.setText(Integer.toString(point.getSpeed()));
            txtSpeed.setVisibility(View.VISIBLE);
        } else {
            txtSpeed.setText("");
            image.setVisibility(View.VISIBLE);
            image.setColorFilter(ContextCompat.getColor(context, R.color.black), PorterDuff.Mode.SRC_ATOP);
            txtSpeed.setVisibility(View.GONE);
            RadarHelper radarHelper = new RadarHelper(context);
            image.setImageDrawable(radarHelper.getRadarIcon(point));
        }
    }
    
    public void loadVotes() {
        // An empty string makes Gson return null, which the null check below replaces with an
        // empty list. Malformed JSON is ignored and keeps the previous list.
        String jsonvoted = PreferenceManager.getDefaultSharedPreferences(context).getString("radarsvoted", "");
        try {
            // Gson builds a plain ArrayList here, not a copy-on-write list.
            votedRadars = new Gson().fromJson(jsonvoted, new TypeToken<ArrayList<CameraPoint>>() {
            }.getType());
        } catch (Exception ignored) {
        }
        if (votedRadars == null) votedRadars = new CopyOnWriteArrayList<>();
    }
    
    public void stopTts() {
        if (ttsIntent != null) {
            context.stopService(ttsIntent);
        }
    }
    
    // Format distance with unit
    public String formatDistance(boolean isMiles, double distance) {
        String info;
        if (isMiles) {
            // Miles are metres × 0.000621371192, shown with two decimals, so 1609.344 gives "1.00
            // mi". Metres are rounded to whole numbers, so 499.6 gives "500 m".
            info = String.format(Locale.getDefault(), "%.2f mi", distance * 0.000621371192);
        } else {
            int metres = (int) Math.round(distance);
            info = String.format("%s m", metres);
        }
        return info;
    }
    
    // Speak alert for radar
    public void speakAlert(CameraPoint rp, Location lastLocation, boolean navigating) {
        if (ttsIntent == null) {
            ttsIntent = new Intent(context, TTSService.class);
        }
        
        // Removing "startspeak" keeps a flag left by playStartSpeech on the shared intent from
        // turning this alert into a start announcement.
        ttsIntent.removeExtra("startspeak");
        ttsIntent.putExtra("text", rp.getText());
        ttsIntent.putExtra("tipo", rp.getType());
        ttsIntent.putExtra("speed", rp.getSpeed());
        ttsIntent.putExtra("info_is_navgt", navigating);
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The output preference is stored as a string, and a non-numeric value would throw
        // NumberFormatException here.
        int audioOutput = Integer.parseInt(prefs.getString(context.getString(R.string.key_sound_output), "0"));
        ttsIntent.putExtra("audio_output", audioOutput);
        ttsIntent.putExtra("audio_voice", prefs.getBoolean(context.getString(R.string.pref_voice), true));
        ttsIntent.putExtra("audio_vibrate", prefs.getBoolean(context.getString(R.string.pref_vibrate), false));
        ttsIntent.putExtra("audio_sound", prefs.getString(context.getString(R.string.pref_ringtone), null));
        
        double headingDifference = GeoUtils.headingDifference(lastLocation, rp);
        // sense is false only when the heading difference exceeds 135 degrees. A difference of 150
        // gives false, and 90 gives true.
        boolean sense = !(headingDifference != 0 && headingDifference > 135);
        ttsIntent.putExtra("sense", sense);
        context.startService(ttsIntent);
    }
    
    // Play start speech
    public void playStartSpeech() {
        try {
            if (ttsIntent == null)
                ttsIntent = new Intent(context, TTSService.class);
            // Only the output and the start flag are set here. Any alert extras from an earlier
            // speakAlert stay on the reused intent.
            int audioOutput = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.key_sound_output), "0"));
            ttsIntent.putExtra("audio_output", audioOutput);
            ttsIntent.putExtra("startspeak", true);
            context.startService(ttsIntent);
        } catch (IllegalStateException ignored) {
            // An IllegalStateException from startService is recorded in Crashlytics instead of
            // being thrown to the caller.
            FirebaseCrashlytics.getInstance().recordException(ignored);
        }
    }
    
    // ========== DATA LOADING ==========
    
    public interface RadarsCallback {
        void onRadars(List<CameraPoint> serverRadars);
    }
    
    /**
     * radartype 1, 2 or 3 picks one of three endpoints and appends id and email parameters. Any
     * other value uses the first endpoint without them. The callback always receives serverRadars,
     * which may be stale or empty.
     */
    public void fetchRadars(String country, int radartype, RadarsCallback callback) {
        String url = "https://203.0.113.20/getjsonheading.php?country=" + country;
        switch (radartype) {
            case 1:
                url = "https://203.0.113.20/getjsonheading.php?country=" + country + buildQueryParams();
                break;
            case 2:
                url = "https://203.0.113.20/getjsonincludedheading.php?country=" + country + buildQueryParams();
                break;
            case 3:
                url = "https://203.0.113.20/getjsonexceptheading.php?country=" + country + buildQueryParams();
                break;
        }
        downloadTask = new SocialsMapTask(context).executeUrl(url, new SocialsMapTask.ResultCallback() {
            @Override
            public void onResult(String jsondata) {
                if (jsondata != null && !jsondata.isEmpty()) {
                    // Only type 1 responses are cached, in the file "db"+country, replacing any
                    // earlier copy.
                    if (radartype == 1) {
                        context.deleteFile("db" + country);
                        String FILENAME = "db" + country;
                        try {
                            FileOutputStream fos = context.openFileOutput(FILENAME, Context.MODE_PRIVATE);
                            fos.write(jsondata.getBytes());
                            fos.close();
                        } catch (Exception ee) {
                            ee.printStackTrace();
                        }
                    }
                    parseRadarJson(jsondata);
                } else if (radartype == 1) {
                    try {
                        FileInputStream instream = new FileInputStream(new File(context.getFilesDir() + "/" + "db" + country));
                        InputStreamReader inputreader = new InputStreamReader(instream, "UTF-8");
                        char[] buffer = new char[1];
                        StringBuffer readstring = new StringBuffer();
                        while (inputreader.read(buffer) != -1) {
                            readstring.append(buffer);
                        }
                        inputreader.close();
                        parseRadarJson(new String(readstring));
                    } catch (Exception eee) {
                        eee.printStackTrace();
                    }
                }
                if (callback != null) {
                    callback.onRadars(serverRadars);
                }
                downloadTask = null;
            }
        });
    }
    
    /**
     * Returns "&id=<app id>", plus "&email=<URL-encoded email>" when the session has a non-empty
     * email.
     */
    private String buildQueryParams() {
        String query = "";
        try {
            String appId = RadarHelper.getAppId(context);
            String email = AccountSession.getInstance(context).getEmail();
            query = "&id=" + appId;
            if (email != null && !email.isEmpty()) {
                query += "&email=" + URLEncoder.encode(email, "utf-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return query;
    }
    
    /**
     * The bounding box is a cheap pre-check before GeoUtils.isNearRoute tests each point against
     * the route with 30.0. A null box lets every point through to that test. Matches are appended
     * to target without clearing it.
     */
    private void collectNearby(List<ParcelableLatLng> points, BoundsFilter bounds,
                               List<CameraPoint> source, List<CameraPoint> target) {
        for (CameraPoint pr : source) {
            if (bounds != null && !bounds.contains(pr.getPosition())) continue;
            if (GeoUtils.isNearRoute(pr, points, false, 30.0)) {
                target.add(pr);
            }
        }
    }
    
    /**
     * Takes the minimum and maximum latitude and longitude over the points. Example: (10, 20) and
     * (12, 18) give south 10, north 12, west 18, east 20. A null or empty list gives null.
     */
    private BoundsFilter computeBounds(List<ParcelableLatLng> leftlatlngs) {
        Double north = null, south = null, east = null, west = null;
        if (leftlatlngs != null && !leftlatlngs.isEmpty()) {
            for (ParcelableLatLng pl : leftlatlngs) {
                north = (north == null) ? pl.getLatitude() : Math.max(pl.getLatitude(), north);
                south = (south == null) ? pl.getLatitude() : Math.min(pl.getLatitude(), south);
                east = (east == null) ? pl.getLongitude() : Math.max(pl.getLongitude(), east);
                west = (west == null) ? pl.getLongitude() : Math.min(pl.getLongitude(), west);
            }
        }
        if (north == null || east == null || south == null || west == null) return null;
        return new BoundsFilter(south, west, north, east);
    }
    
    private double applyHeadingCorrection(Location location, CameraPoint radarToPlotTemp, double result) {
        // Location speed is in metres per second, so the correction applies only above 11.12 m/s
        // and only when a bearing is known.
        if (location.getSpeed() <= 11.12 || !location.hasBearing()) {
            return result;
        }
        double bearing = GeoUtils.bearingBetween(
                new ParcelableLatLng(location.getLatitude(), location.getLongitude()),
                radarToPlotTemp.getPosition()) - location.getBearing();
        // k grows from 1 at about 11.1 m/s, so at 33.33 m/s k ≈ 2, and a camera 90° off course
        // gets half the distance.
        double speedFactor = 1 + (location.getSpeed() - 11.1111) / 22.222;
        return projectDistance(result, speedFactor, bearing);
    }
    
    /**
     * With alertDistance 0.0 the radius is speed × (offset + 15), or speed × (offset + 14) when
     * the camera is more than 115° off heading and offset > 1. Example: 20 m/s, offset 2, small
     * difference gives 20 × 17 = 340. Without speed the radius is 500. The heading correction is
     * applied only when result is already inside the radius.
     */
    public double computeAlertDistance(int offset, Location location, CameraPoint radarToPlotTemp, double result) {
        if (alertDistance == 0.0) {
            double fixedresult = 0;
            if (location.hasSpeed()) {
                if (GeoUtils.headingDifference(location, radarToPlotTemp) > 115 && offset > 1)
                    fixedresult = location.getSpeed() * (offset + 15 - 1);
                else
                    fixedresult = location.getSpeed() * (offset + 15);
            } else {
                fixedresult = 500.0;
            }
            if (result <= fixedresult) {
                return applyHeadingCorrection(location, radarToPlotTemp, fixedresult);
            } else {
                return fixedresult;
            }
        } else {
            if (result <= alertDistance) {
                return applyHeadingCorrection(location, radarToPlotTemp, alertDistance);
            } else {
                return alertDistance;
            }
        }
    }
    
    /**
     * The callback fires after fixed, traffic-light, server and tutor points are filtered but
     * before mobile points, so nearbyMobileRadars is still unfilled when onFiltered runs.
     */
    public void updateNearby(List<ParcelableLatLng> leftlatlngs, FilterCallback callback) {
        BoundsFilter bounds = computeBounds(leftlatlngs);
        collectNearby(leftlatlngs, bounds, fixedRadars, nearbyFixedRadars);
        collectNearby(leftlatlngs, bounds, trafficLights, nearbyTrafficLights);
        collectNearby(leftlatlngs, bounds, serverRadars, nearbyServerRadars);
        collectNearby(leftlatlngs, bounds, tutorRadars, nearbyTutorRadars);
        callback.onFiltered();
        collectNearby(leftlatlngs, bounds, mobileRadars, nearbyMobileRadars);
    }
    
    public interface FilterCallback {
        void onFiltered();
    }
    
    public void updateServerNearby(List<ParcelableLatLng> leftLatLngs) {
        BoundsFilter bounds = computeBounds(leftLatLngs);
        collectNearby(leftLatLngs, bounds, serverRadars, nearbyServerRadars);
    }
    
    /**
     * Adds to both lists, so the point shows whether or not the filter is active.
     */
    public void addServerRadar(CameraPoint radar) {
        nearbyServerRadars.add(radar);
        serverRadars.add(radar);
    }
    
    /**
     * For an existing vote, the stored copy is updated and the passed object is left unchanged.
     * For a new vote, the passed object itself gets the vote and joins the list. Both paths
     * persist at once.
     */
    public void voteRadar(CameraPoint radar, int vote) {
        int voteState = getVoteState(radar);
        if (voteState != 0) {
            for (CameraPoint rp : votedRadars) {
                if (rp.getLatitude() == radar.getLatitude() &&
                        rp.getLongitude() == radar.getLongitude()) {
                    rp.setVote(vote);
                    saveVotes();
                    break;
                }
            }
        } else {
            radar.setVote(vote);
            votedRadars.add(radar);
            saveVotes();
        }
    }
    
    public void cancelDownload() {
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
    }

    /**
     * Removes radartoclear by equality from the list its type selects; types 2 and 5 both use
     * mobileRadars. Only types 1 and 3 are added back, so other types are only removed.
     */
    public void moveRadar(CameraPoint radartobind, CameraPoint radartoclear) {
        switch (radartoclear.getType()) {
            case 1:
                fixedRadars.remove(radartoclear);
                break;
            case 2:
                mobileRadars.remove(radartoclear);
                break;
            case 3:
                trafficLights.remove(radartoclear);
                break;
            case -1:
                tutorRadars.remove(radartoclear);
                break;
            case -2:
                tutorRadars.remove(radartoclear);
                break;
            case 5:
                mobileRadars.remove(radartoclear);
                break;
        }

        switch (radartobind.getType()) {
            case 1:
                fixedRadars.add(radartobind);
                break;
            case 2:
                break;
            case 3:
                trafficLights.add(radartobind);
                break;
        }
    }

    /**
     * Clears only the four local lists; server points are kept. Country "0" loads nothing but
     * still marks the repository initialized. Votes are matched against what the lists hold at
     * this point, so points added later by a download callback are not matched.
     */
    public void load(String country, int radarsvalue, boolean canshow2) {
        fixedRadars.clear();
        trafficLights.clear();
        mobileRadars.clear();
        tutorRadars.clear();
        // The distance preference is a string defaulting to "500", and a non-numeric value would
        // throw here.
        alertDistance = Double.parseDouble(PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_distance), "500"));
        if (!country.equals("0")) {
            loadDatabase(country, radarsvalue, canshow2);
            loadVotes();
            matchVotedRadars();
        }
        initialized = true;
    }

    public boolean isHeadingTowards(Location location, CameraPoint rp) {
        double correctHeading;
        double bearingresult = 0;
        boolean isHeading = true;

        // Without a bearing, or with a bearing of exactly 0, the point is assumed to be ahead.
        if (location.hasBearing() && (location.getBearing() != 0)) {
            correctHeading = GeoUtils.bearingBetween(
                    new ParcelableLatLng(
                            location.getLatitude(),
                            location.getLongitude()),
                    rp.getPosition());
            // Maps a bearing in -180..180 to 0..360. Both negative branches add 360, so -45
            // becomes 315.
            if (correctHeading < -90) {
                bearingresult = 180 + (correctHeading + 180);
            } else if (correctHeading < 0) {
                bearingresult = 270 + (correctHeading + 90);
            } else {
                bearingresult = correctHeading;
            }
            double angle_dev = 0;
            double loc_bearing_rad = Math.toRadians(location.getBearing());
            double radar_bearing_rad = Math.toRadians(bearingresult);
            // The cosine of the difference between the two bearings. acos turns it back into an
            // angle of 0 to 180 degrees, whichever side the camera lies on.
            double d = Math.cos(loc_bearing_rad) * Math.cos(radar_bearing_rad) + Math.sin(loc_bearing_rad) * Math.sin(radar_bearing_rad);
            d = Math.acos(d);
            angle_dev = Math.abs(Math.toDegrees(d));

            // Below 85 degrees off the direction of travel counts as heading towards the camera.
            if (angle_dev < 85) {
                isHeading = true;
            } else {
                isHeading = false;
            }
        }
        return isHeading;
    }

    public boolean isNotApproaching(Location location, CameraPoint rp) {
        // True when there is no location, no bearing or a bearing of 0, when the camera has no
        // heading (0), or when the heading difference is under 45 degrees.
        return (location == null || !location.hasBearing() || (location.getBearing() == 0) || rp.getHeading() == 0 || (GeoUtils.headingDifference(location, rp) < 45));
    }

    public List<CameraPoint> getAlertRadars() {
        // Once a scan has found nothing, an empty list is returned without scanning again, even if
        // new alert points were loaded since.
        if (alertsExhausted) {
            return alertRadars;
        }
        if (alertRadars.isEmpty()) {
            for (CameraPoint radar : fixedRadars) {
                if (radar.isAlert()) {
                    alertRadars.add(radar);
                }
            }
            for (CameraPoint radar : trafficLights) {
                if (radar.isAlert()) {
                    alertRadars.add(radar);
                }
            }
            if (alertRadars.isEmpty()) {
                alertsExhausted = true;
            }
        }
        return alertRadars;
    }
    

    public List<CameraPoint> getServerRadars() {
        // These getters return live lists, not copies, and which list depends on filterActive at
        // the time of the call.
        return filterActive ? nearbyServerRadars : serverRadars;
    }

    public List<CameraPoint> getFixedRadars() {
        return filterActive ? nearbyFixedRadars : fixedRadars;
    }
    public List<CameraPoint> getMobileRadars() {
        return filterActive ? nearbyMobileRadars : mobileRadars;
    }
    public List<CameraPoint> getTrafficLights() {
        return filterActive ? nearbyTrafficLights : trafficLights;
    }
    public List<CameraPoint> getTutorRadars() {
        return filterActive ? nearbyTutorRadars : tutorRadars;
    }
    // Mobile cameras (filter "1") and traffic lights (filter "2"), by the map's filter defaults.
    public List<CameraPoint> getUsRadars() {
        // Builds a new list on each call from the current getters, so the result follows
        // filterActive.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        List<CameraPoint> radars = new ArrayList<>();
        if (sp.getBoolean("1", false)) radars.addAll(getMobileRadars());
        if (sp.getBoolean("2", true)) radars.addAll(getTrafficLights());
        return radars;
    }
    public List<CameraPoint> getVotedRadars() {
        // Returns the live list that voteRadar and saveVotes work on.
        return votedRadars;
    }
}
