/*
 * Sends one request to the app's backend on a worker thread and hands the reply to a callback on
 * the main thread. Each public method builds either a URL alone, which becomes a GET, or a URL
 * plus a form or JSON body, which becomes a POST or a multipart upload, and then calls execute.
 * doInBackground builds a TLS context from certificates bundled in assets and picks timeouts by
 * network class. It reads the body only when the status is 200 and a listener is set, and records
 * both the byte length and the announced Content-Length so onPostExecute can reject a body of the
 * wrong size. The listener, those two lengths and the task reference are shared per instance, so
 * the listener must be set before execute, and since AsyncTask.execute may run only once, each
 * instance serves a single request.
 */
package app.radar.vote;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import androidx.preference.PreferenceManager;

import com.quatedor.radar.speedcam.RadarHelper;
import com.quatedor.radar.speedcam.mapbox.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import account.AccountSession;

import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class SocialsMapTask extends AsyncTask<String, Integer, String> {

    /**
     * Held weakly so a pending request does not keep the Context alive; once it has been
     * collected, doInBackground returns null and buildUserParams returns an empty string.
     */
    private final WeakReference<Context> contextRef;
    /**
     * The value returned by execute, which is this same instance; cancelRequest uses it, and it
     * stays null until a request has been started.
     */
    private AsyncTask task;

    /**
     * Called on the main thread with the trimmed body, or with null when the request failed, the
     * status was not 200 or the byte count did not match Content-Length.
     */
    public interface ResultCallback {
        void onResult(String response);
    }

    @SuppressLint("StaticFieldLeak")
    public SocialsMapTask(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    // Accepts the app's own servers by name, otherwise defers to the default verifier
    private final HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
            // and the host of the server address setting, where these requests are sent
            Context context = contextRef.get();
            // The first match returns true, so the default verifier is consulted only for hosts
            // outside the fixed list; a collected Context simply skips the settings host.
            return hostname.equalsIgnoreCase("203.0.113.20") || hostname.equalsIgnoreCase("server-eu.example") || hostname.equalsIgnoreCase("server-com.example") || (context != null && hostname.equalsIgnoreCase(NetworkHelper.getServerHost(context))) || hv.verify(hostname, session);
        }
    };

    /**
     * Must be set before execute, because doInBackground reads the body only when this is
     * non-null; sendInvites clears it, so that reply is never read.
     */
    private ResultCallback listener = null;
    /**
     * Byte count of the body after re-encoding with String.getBytes(); onPostExecute compares it
     * with contentLength.
     */
    private long bodyLength = 0;
    /**
     * Content-Length header of the last response; -1 means the server sent none, and onPostExecute
     * then skips the length check.
     */
    private int contentLength = -1;

    /**
     * Builds the suffix that identifies the user: &id= with the app id, plus &email= with the
     * encoded account email when one is set. For example, id abc and email a+b@x give
     * &id=abc&email=a%2Bb%40x. If encoding fails, the part built so far is returned. When the
     * result is not empty it starts with an ampersand, so callers append it straight after other
     * fields.
     */
    private String buildUserParams() {
        String query = "";
        Context context = contextRef.get();
        if (context == null) {
            return query;
        }
        try {
            String id = RadarHelper.getAppId(context);
            String email = AccountSession.getInstance(context).getEmail();
            query = "&id=" + id;
            if (email != null && !email.isEmpty()) {
                query += "&email=" + URLEncoder.encode(email, "utf-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return query;
    }

    /**
     * Reads the whole body as UTF-8 one char at a time, then stores its encoded byte length in
     * bodyLength before returning the text. For example, a body of ok gives bodyLength 2, which
     * matches a Content-Length of 2.
     */
    private String readResponse(HttpURLConnection conn) throws IOException {
        InputStream in = conn.getInputStream();
        Reader reader = new InputStreamReader(in, "UTF-8");
        char[] rawBuffer = new char[1];
        StringBuffer buffer = new StringBuffer();
        while (reader.read(rawBuffer) != -1) {
            buffer.append(rawBuffer);
        }
        bodyLength = new String(buffer).getBytes().length;
        return new String(buffer);
    }

    /**
     * Registers a user from a nickname, email and token sent as a POST form. Only the nickname and
     * email are URL-encoded; language and country are the three-letter codes of the default
     * Locale, and country_selected comes from preferences, defaulting to "0".
     */
    public void createUserToken(String username, String email, String token, ResultCallback listener) {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        String id = RadarHelper.getAppId(context);

        this.listener = listener;
        String language = Locale.getDefault().getISO3Language();
        String country = Locale.getDefault().getISO3Country();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String countryCode = prefs.getString(context.getString(R.string.pref_country), "0");

        try {
            // Passing a second argument makes doInBackground send it as a POST body instead of
            // issuing a GET.
            task = execute(
                    "https://server-eu.example/createusertoken.php",
                    String.format(
                            "nick=%s&email=%s&id=%s&country_selected=%s&language=%s&country=%s&os=android&osv=%s&appv=%s&token=%s",
                            URLEncoder.encode(username, "utf-8"),
                            URLEncoder.encode(email, "utf-8"),
                            id,
                            countryCode,
                            language,
                            country,
                            Build.VERSION.SDK_INT,
                            1256,
                            token));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a GET with the coordinates, the user suffix and the country; no listener is set here,
     * so the reply is read only if one was set on this instance earlier.
     */
    public void deletePoint(double lat, double lon, int country) {
        String query;
        try {
            // Concatenated doubles use Double.toString, which always writes a dot whatever the
            // locale, e.g. 40.4168.
            query = "https://server-eu.example/delete.php?latitude=" + lat + "&longitude=" + lon + buildUserParams() + "&country=" + country;
            task = execute(query);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * urls[0] is the endpoint; an optional urls[1] turns the request into a POST with that body
     * or, for the image upload endpoint, is a JSON object describing the file to send. It returns
     * the trimmed body only on HTTP 200 with a listener set, and null for every other outcome,
     * including any exception caught below.
     */
    @Override
    protected String doInBackground(String... urls) {
        String charset = "UTF-8";
        Context context = contextRef.get();
        if (context == null) {
            return null;
        }
        try {
            URL url;
            // Two server certificates are read from assets and later stored under separate
            // aliases, so that the trust manager accepts either one.
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            InputStream caInput = context.getAssets().open("certificate.crt");
            Certificate caOld = certificateFactory.generateCertificate(caInput);
            caInput.close();
            certificateFactory = CertificateFactory.getInstance("X.509");
            caInput = context.getAssets().open("apache4.crt");
            Certificate caNew = certificateFactory.generateCertificate(caInput);
            caInput.close();

            // Client certificate store, also holding the two trusted server certificates
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            String KEYSTORE_PASSWORD = "KEYSTORE_PASSWORD_PLACEHOLDER";
            KEYSTORE_PASSWORD += context.getString(R.string.open);
            // The same password opens the PKCS12 store here and unlocks its private key in
            // kmf.init below.
            keyStore.load(context.getAssets().open("client2.p12"), KEYSTORE_PASSWORD.toCharArray());

            // The aliases must differ, because setCertificateEntry on an existing alias replaces
            // that entry.
            keyStore.setCertificateEntry("oldcert", caOld);
            keyStore.setCertificateEntry("newcert", caNew);

            KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
            kmf.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
            // These key managers present the client certificate from the store during the
            // handshake.
            KeyManager[] keyManagers = kmf.getKeyManagers();

            // Initialised with this key store rather than null, so trust anchors come from the
            // store's certificate entries instead of the system store.
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagers, trustManagerFactory.getTrustManagers(), null);
            // The fixed hosts are reached at the server address setting; the branches below
            // still look at the URL as given.
            url = new URL(NetworkHelper.toServerUrl(context, urls[0]));

            HttpURLConnection conn;

            // Only URLs written for the fixed address or the EU host get the client-certificate
            // context and the custom verifier; other https URLs use platform defaults, and
            // anything else opens a plain HttpURLConnection.
            if (urls[0].contains("203.0.113.20") || urls[0].contains("https://server-eu.example")) {
                HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
                conn = httpsConn;
                httpsConn.setSSLSocketFactory(sslContext.getSocketFactory());
                httpsConn.setHostnameVerifier(hostnameVerifier);
            } else if (urls[0].contains("https")) {
                conn = (HttpsURLConnection) url.openConnection();
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }
            // For example, 2G gives a 17 s connect timeout and a 60 s read timeout, while any
            // class other than 4G, 3G or 2G gets 8 s for both.
            String networkClass = new NetworkHelper().getNetworkClass(context);
            int waitBeforeKill;
            int readTimeout;

            switch (networkClass) {
                case "4G":
                    waitBeforeKill = 7000;
                    readTimeout = 7000;
                    break;
                case "3G":
                    waitBeforeKill = 9000;
                    readTimeout = 9000;
                    break;
                case "2G":
                    waitBeforeKill = 17000;
                    readTimeout = 60000;
                    break;
                default:
                    waitBeforeKill = 8000;
                    readTimeout = 8000;
            }
            conn.setReadTimeout(readTimeout);
            conn.setConnectTimeout(waitBeforeKill);
            conn.setDoInput(true);

            String contentToPush = "";

            if (urls.length > 1) {
                contentToPush = urls[1];
                // The upload endpoint gets a JSON description instead of a form: the file at the
                // photo path is streamed as multipart data, and the other fields are sent as
                // request headers.
                if (urls[0].contains("uploadImageR.php")) {

                    JSONObject json = new JSONObject(contentToPush);
                    String photo = json.getString("photo");
                    File file = new File(photo);
                    // The extension keeps its dot, so /a/b.jpg gives .jpg; a path with no dot
                    // makes lastIndexOf return -1 and substring throw, which ends in the outer
                    // catch with a null result.
                    String ext = file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf("."));

                    // The name sent is the current time in milliseconds plus the extension, for
                    // example 123456789.jpg.
                    String fileName = Long.toString(System.currentTimeMillis()) + ext;
                    FileInputStream fileInputStream = new FileInputStream(file);

                    String twoHyphens = "--";
                    // The boundary must match the one named in Content-Type below: each part opens
                    // with two dashes plus the boundary, and the body closes with the boundary
                    // wrapped in dashes.
                    String boundary = "*****";

                    int lastBytesAvailable;
                    int maxBufferSize = 1024 * 1024;

                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setUseCaches(false);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    conn.setRequestProperty("ENCTYPE", "multipart/form-data");
                    conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                    conn.setRequestProperty("uploaded_file", fileName);

                    // getDouble widens the ints that uploadImage stored, so speed, bearing and
                    // type are sent as decimals; for example, speed 50 is sent as 50.0.
                    conn.setRequestProperty("lat", Double.toString(json.getDouble("lat")));
                    conn.setRequestProperty("lng", Double.toString(json.getDouble("lng")));
                    conn.setRequestProperty("speed", Double.toString(json.getDouble("speed")));
                    conn.setRequestProperty("bearing", Double.toString(json.getDouble("bearing")));
                    conn.setRequestProperty("type", Double.toString(json.getDouble("type")));
                    conn.setRequestProperty("comments", json.getString("comments"));
                    // JSONObject.getString throws when a key is absent, so without an email the
                    // request ends in the outer catch before any body is sent.
                    conn.setRequestProperty("id", json.getString("email"));

                    // Opening the output stream connects and sends the headers, so every
                    // setRequestProperty call has to come before this line.
                    DataOutputStream requestStream = new DataOutputStream(conn.getOutputStream());
                    requestStream.writeBytes(twoHyphens + boundary + "\r\n");
                    requestStream.writeBytes("Content-Disposition: form-data; name=\"uploaded_file\";filename=\"" + fileName + "\"" + "\r\n");
                    requestStream.writeBytes("\r\n");
                    byte[] buffer;

                    // Copies the file in chunks of at most 1 MiB, each sized by available(), until
                    // a read returns 0 or -1. For example, a 2.5 MiB file goes out as 1 MiB, 1 MiB
                    // and then 0.5 MiB.
                    lastBytesAvailable = Math.min(fileInputStream.available(), maxBufferSize);
                    buffer = new byte[lastBytesAvailable];

                    int bytesRead = fileInputStream.read(buffer, 0, lastBytesAvailable);

                    while (bytesRead > 0) {
                        requestStream.write(buffer, 0, bytesRead);
                        lastBytesAvailable = Math.min(fileInputStream.available(), maxBufferSize);

                        bytesRead = fileInputStream.read(buffer, 0, lastBytesAvailable);
                    }
                    // A CRLF and then the boundary with trailing dashes end the multipart body.
                    requestStream.writeBytes("\r\n");
                    requestStream.writeBytes(twoHyphens + boundary + twoHyphens + "\r\n");
                    // Reading the status here completes the upload exchange; the later
                    // getResponseCode call returns the same status the connection already holds.
                    conn.getResponseCode();
                    conn.getResponseMessage();

                    fileInputStream.close();
                    requestStream.flush();
                    requestStream.close();
                } else {
                    // Content-Length counts bytes in the default charset, which is UTF-8 on
                    // Android, not chars; for example, an é in the body counts as two.
                    int byteCount = contentToPush.getBytes().length;
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Length", Integer.toString(byteCount));
                    conn.setDoOutput(true);
                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, charset));
                    writer.write(contentToPush);
                    writer.flush();
                    writer.close();

                    os.close();
                }

            } else {
                // With only a URL, the request is a GET and every parameter travels in the query
                // string.
                conn.setRequestMethod("GET");
                conn.connect();
            }

            // A 200 without a listener, like any other status, disconnects and returns null
            // without reading the body.
            int response = conn.getResponseCode();
            contentLength = conn.getContentLength();
            String result;
            if (response == HttpURLConnection.HTTP_OK && listener != null) {
                result = readResponse(conn);
                conn.disconnect();
                // Trimming happens after bodyLength is measured, so surrounding whitespace still
                // counts in the length check.
                result = result.trim();
            } else {
                conn.disconnect();
                return null;
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * GETs a database file whose name is suffix, placed after the fixed db path; alternative
     * switches to the second host's path. Returns this task, or null after reporting null to the
     * listener when execute throws, such as on a second call on the same instance.
     */
    public AsyncTask fetchDb(String suffix, boolean alternative, ResultCallback listener) {
        String EU_DB_URL = "https://server-eu.example/db/%s";
        String COM_DB_URL = "https://server-com.example/db78913492/%s";
        try {
            this.listener = listener;
            String baseUrl = String.format(EU_DB_URL, suffix);
            if (alternative) {
                baseUrl = String.format(COM_DB_URL, suffix);
            }
            task = execute(baseUrl);
            return task;
        } catch (Exception e) {
            if (listener != null) {
                listener.onResult(null);
            }
            e.printStackTrace();
        }
        return null;
    }

    /**
     * POSTs a form for the given country, using the second host when alts is set. Locale.US keeps
     * %d and %b free of localised digits; fb is always false, lg is the default Locale's language
     * code, and ana comes from a string resource. A collected Context throws inside the try, and
     * the listener receives null.
     */
    public AsyncTask fetchInfoDb(String country, boolean alts, ResultCallback listener) {
        String EU_INFODB_URL = "https://server-eu.example/infodbad.php";
        String COM_INFODB_URL = "https://server-com.example/infodbad7675382.php";
        try {
            this.listener = listener;
            String baseUrl = EU_INFODB_URL;
            if (alts) {
                baseUrl = COM_INFODB_URL;
            }
            String lg = Locale.getDefault().getLanguage();

            task = execute(baseUrl,
                    String.format(
                            Locale.US, "country=%s&fb=%b&plat=android&lg=%s&ver=%d&map=%s&ana=%s",
                            country, false, lg,
                            1256,
                            "googleplayMapbox",
                            contextRef.get().getString(R.string.enc)));
            return task;
        } catch (Exception e) {
            if (listener != null) {
                listener.onResult(null);
            }
            e.printStackTrace();
        }
        return null;
    }

    /**
     * POSTs the stored userid preference as ref, sending an empty value when none is saved; a
     * failure to start is reported to the listener as null.
     */
    public void getInvites(ResultCallback listener) {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        String URL = "https://server-eu.example/getinvites.php";
        this.listener = listener;

        try {
            String id = PreferenceManager.getDefaultSharedPreferences(context).getString("userid", "");
            task = execute(URL, String.format("ref=%s", id));
        } catch (Exception e) {
            if (listener != null) {
                listener.onResult(null);
            }
        }
    }

    /**
     * POSTs the selected country from preferences, defaulting to "0", followed by the user suffix;
     * for example, country=34&id=abc.
     */
    public void getCountryRadars(ResultCallback listener) {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        String URL = "https://server-eu.example/getcountradars.php";
        this.listener = listener;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        try {
            String country = prefs.getString(context.getString(R.string.pref_country), "0");
            String content = String.format("country=%s%s", country, buildUserParams());
            task = execute(URL, content);
        } catch (Exception e) {
            if (listener != null) {
                listener.onResult(null);
            }
        }
    }

    /**
     * Cancels with interruption; a cancelled AsyncTask skips onPostExecute, so the listener gets
     * no callback.
     */
    public void cancelRequest() {
        if (task != null) {
            task.cancel(true);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs on the main thread; with no listener set, the result is dropped.
        if (listener != null) {
            // A body shorter or longer than the announced Content-Length is treated as a failure
            if (contentLength > -1) {
                // For example, a Content-Length of 120 with 118 bytes read delivers null instead
                // of the text.
                if (contentLength == bodyLength) {
                    listener.onResult(result);
                } else {
                    listener.onResult(null);
                }
            } else {
                listener.onResult(result);
            }
        }
    }

    /**
     * Sends a GET to any URL and returns the task to the caller instead of storing it in task.
     */
    public AsyncTask executeUrl(String url, ResultCallback listener) {
        this.listener = listener;
        return execute(url);
    }

    /**
     * POSTs a purchase token with its product type and purchase time, followed by the user suffix;
     * Locale.US keeps the %d numbers in ASCII digits, such as type=2&start=12345.
     */
    public void saveBuyToken(String token, int product, long buyTime, ResultCallback listener) {

        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        this.listener = listener;

        try {
            task = execute("https://server-eu.example/savebuytoken.php",
                    String.format(Locale.US, "token=%s&type=%d&start=%d%s",
                            token, product, buyTime, buildUserParams()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers a push token together with the app id, the selected country, the three-letter
     * language and country codes, and the SDK level.
     */
    public void savePush(String pushToken, ResultCallback listener) {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        this.listener = listener;

        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String country_selected = prefs.getString(context.getString(R.string.pref_country), "0");
            String id = RadarHelper.getAppId(context);
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            String dados = String.format("id=%s&country_selected=%s&language=%s&country=%s&push=%s&os=android&osv=%s&appv=%s",
                    id,
                            country_selected,
                            Locale.getDefault().getISO3Language(),
                            Locale.getDefault().getISO3Country(),
                            pushToken,
                            Build.VERSION.SDK_INT,
                    1256);
            URLEncoder.encode(dados, "utf-8");
            // The user suffix goes last, and its leading ampersand joins it to the form as further
            // fields.
            dados += buildUserParams();
            task = execute("https://server-eu.example/savePush.php", dados);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports a correction for a point by GET; only the correction text is URL-encoded, and the
     * numbers are appended as they are.
     */
    public void sendCorrection(double lat, double lng, int type, String correction, int country, int speed, int heading) {
        String query;
        String charset = "utf-8";
        try {
            correction = URLEncoder.encode(correction, charset);
            query = "https://server-eu.example/correct.php?latitude=" + lat + "&longitude=" + lng + "&tipo=" + type + buildUserParams() + "&country=" + country + "&correction=" + correction + "&speed=" + speed + "&heading=" + heading;
            task = execute(query);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * POSTs the app id as new and the referrer as ref. The listener is cleared before the ref
     * check, so a null or empty ref sends nothing and no reply is ever read.
     */
    public void sendInvites(String ref) {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        this.listener = null;
        if (ref == null || ref.isEmpty()) {
            return;
        }
        try {
            String id = RadarHelper.getAppId(context);
            String content = String.format("new=%s&ref=%s", id, ref);
            task = execute("https://server-eu.example/invites.php", content);
        } catch (Exception ignored) {
        }
    }

    /**
     * Packs the upload fields into JSON, which doInBackground recognises by the upload URL and
     * turns into a multipart request with headers; the email is added only when the account has
     * one. Any exception is swallowed, and no request is sent.
     */
    public void uploadImage(String photo, int type, double lat, double lng, int speed, int bearing, String comments, ResultCallback listener) {

        try {
            this.listener = listener;
            JSONObject params = new JSONObject();
            params.put("photo", photo);
            params.put("lat", lat);
            params.put("lng", lng);
            params.put("speed", speed);
            params.put("bearing", bearing);
            params.put("type", type);
            params.put("comments", comments);
            String email = AccountSession.getInstance(contextRef.get()).getEmail();
            if (email != null && !email.isEmpty()) {
                params.put("email", email);
            }
            task = execute(
                    "https://server-eu.example/uploadImageR.php",
                    params.toString());
        } catch (Exception ignored) {
        }
    }

    /**
     * Reports a speed point by GET; the name is URL-encoded, so Av. Sol becomes Av.+Sol.
     */
    public void uploadSpeed(double lat, double lon, String name, int type, int country, int speed, int heading) {
        String query;
        try {
            name = URLEncoder.encode(name, "utf-8");
            query = "https://server-eu.example/uploadSpeed.php?name=" + name + "&latitude=" + lat + "&longitude=" + lon + "&tipo=" + type + buildUserParams() + "&country=" + country + "&speed=" + speed + "&heading=" + heading;
            task = execute(query);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * POSTs the notification flags as 1 or 0 in rating and cameras, along with locale data, the
     * user suffix and the stored push id when one exists.
     */
    public void updateNotifications(boolean rated, boolean camera) {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        try {
            int iRated = rated ? 1 : 0;
            int iCamera = camera ? 1 : 0;
            String language = Locale.getDefault().getISO3Language();
            String country = Locale.getDefault().getISO3Country();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String countryCode = prefs.getString(context.getString(R.string.pref_country), "0");

            String query;
            query = String.format(
                    Locale.US,
                    "country_selected=%s&language=%s&country=%s&os=android&osv=%s&appv=%s&rating=%s&cameras=%d&%s",
                    countryCode, language, country, Build.VERSION.SDK_INT,
                    1256,
                    iRated, iCamera, buildUserParams());
            // The push id is appended only when the stored value is non-empty.
            String pushId = prefs.getString("Sentphsudid", "");
            if (!pushId.isEmpty()) {
                query += String.format("&push=%s", pushId);
            }
            task = execute(
                    "https://server-eu.example/update_notif.php",
                    query);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends nothing when both vote and update notifications are off; both settings default to on.
     */
    public void updateUser() {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            boolean voteNotifi = prefs.getBoolean(context.getString(R.string.pref_notifi_vote), true);
            boolean updatesNotifi = prefs.getBoolean(context.getString(R.string.pref_notifi_updates), true);
            if (!voteNotifi && !updatesNotifi) {
                return;
            }

            String language = Locale.getDefault().getISO3Language();
            String country = Locale.getDefault().getISO3Country();
            String countryCode = prefs.getString(context.getString(R.string.pref_country), "0");

            String query;
            query = String.format(
                    Locale.US,
                    "country_selected=%s&language=%s&country=%s&os=android&osv=%s&appv=%s&%s",
                    countryCode, language, country, Build.VERSION.SDK_INT,
                    1256,
                    buildUserParams());
            String pushId = prefs.getString("Sentphsudid", "");
            if (!pushId.isEmpty()) {
                query += String.format("&push=%s", pushId);
            }

            task = execute(
                    "https://server-eu.example/updateuser.php",
                    query);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a GET that lowers the count for the named point; the name is URL-encoded, the heading
     * travels as bear, and the country comes from preferences, defaulting to "0".
     */
    public void decreaseCount(double latitude, double longitude, String name, int type, int speed, int heading, ResultCallback listener) {
        String query;
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        this.listener = listener;
        String charset = "utf-8";
        String iso = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_country), "0");

        try {
            name = URLEncoder.encode(name, charset);
            query = "https://server-eu.example/decrease.php?name=" + name + "&latitude=" + latitude + "&longitude=" + longitude + "&type=" + type + "&speed=" + speed + "&bear=" + heading + "&country=" + iso + buildUserParams();
            task = execute(query);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same parameters and encoding as decreaseCount, but sends them to the increase
     * endpoint.
     */
    public void increaseCount(double latitude, double longitude, String name, int type, int speed, int heading, ResultCallback listener) {
        String query;
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        this.listener = listener;
        String charset = "utf-8";
        String iso = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_country), "0");
        try {
            name = URLEncoder.encode(name, charset);
            query = "https://server-eu.example/increase.php?name=" + name + "&latitude=" + latitude + "&longitude=" + longitude + "&type=" + type + "&speed=" + speed + "&bear=" + heading + "&country=" + iso + buildUserParams();
            task = execute(query);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
