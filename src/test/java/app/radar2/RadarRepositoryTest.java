/*
 * Exercises RadarRepository against local files and the local AppServer. It covers downloading a
 * country's database and reading it back from its encrypted file, sorting a plain database file's
 * lines into the per-type lists, the alert distance, and the two heading checks. A download fills
 * the lists on another thread, so that test waits for them to fill. The distance setting is read
 * at load, so the alert-distance test calls load again after changing the preference.
 */
package app.radar2;

import static com.quatedor.radar.speedcam.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;

import androidx.preference.PreferenceManager;

import app.radar.vote.SocialsMapTask;

import com.quatedor.radar.speedcam.AppTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(AppTestRunner.class)
public class RadarRepositoryTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void stopServer() {
        server.AppServer.stop();
    }

    private static Location at(double lat, double lng, float bearing, float speed) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setBearing(bearing);
        // Speed is set only when positive, so a zero leaves the Location with no speed; the alert
        // distance then stays at the set value, as the last assertion of computesAlertDistance
        // shows.
        if (speed > 0) location.setSpeed(speed);
        return location;
    }

    /** France's database is downloaded when missing and read back from its encrypted file; reported cameras come from the server */
    @Test
    public void loadsCountryDatabaseAndReportedCameras() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString("server_address", "127.0.0.1:" + server.AppServer.start(0)).commit();
        RadarRepository repo = new RadarRepository(ctx);
        repo.load("3", 1, false);
        // The tutor list is the one polled, and the other lists are checked once it holds its two
        // entries.
        waitFor(() -> repo.getTutorRadars().size() == 2);
        assertEquals(2, repo.getFixedRadars().size());
        assertEquals(1, repo.getTrafficLights().size());
        assertEquals(1, repo.getMobileRadars().size());
        assertEquals(1, repo.getUsRadars().size()); // the detector's default: traffic lights, no mobile cameras
        assertEquals(1, repo.getAlertRadars().size()); // the fixed camera flagged in the fresh download

        // The two uploads give fetchRadars two reported cameras; the first one, type 4, comes back
        // labelled "Fixed camera" before its first dash.
        new SocialsMapTask(ctx).uploadSpeed(48.85, 2.35, "Rue de Rivoli", 4, 3, 50, 90);
        new SocialsMapTask(ctx).uploadSpeed(48.86, 2.36, "Quai", 5, 3, 0, 0);
        // A one-element array lets the callback hand its list out of the lambda.
        List<CameraPoint>[] reported = new List[1];
        repo.fetchRadars("3", 1, radars -> reported[0] = radars);
        waitFor(() -> reported[0] != null);
        assertEquals(2, reported[0].size());
        assertEquals("Fixed camera", reported[0].get(0).getText().split("-")[0]);

        // a later start reads the stored file (encrypted, not plain text) without the server
        server.AppServer.stop();
        // ISO-8859-1 maps every byte to a char, so the check for the text 2.2945 works on any file
        // content.
        assertFalse(new String(Files.readAllBytes(ctx.getFileStreamPath("db_file3").toPath()), StandardCharsets.ISO_8859_1).contains("2.2945"));
        RadarRepository later = new RadarRepository(ctx);
        // With the server stopped, these counts can only come from the stored db_file3.
        later.load("3", 1, false);
        assertEquals(2, later.getFixedRadars().size());
        assertEquals(2, later.getTutorRadars().size());
    }

    /** Database lines (lng,lat,type[,speed[,vote[,heading[,average]]]]) sorted into the type lists */
    @Test
    public void parsesDatabaseLinesIntoTypeLists() throws Exception {
        try (FileOutputStream out = ctx.openFileOutput("db_file9", Context.MODE_PRIVATE)) {
            // The last line is malformed, and load must skip it while keeping the eight valid
            // lines.
            out.write(("2.0,48.0,1,50,1,90\n2.0,48.1,4,30\n2.0,48.2,2\n2.0,48.3,3,0\n2.0,48.4,5,70\n"
                    + "2.0,48.5,-1,90,0,45,1\n2.0,48.6,-2,90\n2.0,48.7,7,0\nbroken line\n").getBytes(StandardCharsets.UTF_8));
        }
        RadarRepository repo = new RadarRepository(ctx);
        repo.load("9", 0, true);
        List<CameraPoint> fixed = repo.getFixedRadars();
        CameraPoint first = fixed.get(0);
        // longitude first; plain-text lines carry no vote flag
        assertEquals("48.0 2.0 1 50 90 false", first.getLatitude() + " " + first.getLongitude() + " "
                + first.getType() + " " + first.getSpeed() + " " + first.getHeading() + " " + first.isAlert());
        // A type 4 line is kept in the fixed list with its type changed to 1.
        assertEquals(1, fixed.get(1).getType()); // type 4 is a fixed camera too
        assertEquals(2, fixed.size());
        assertEquals(2, repo.getTrafficLights().size());
        assertEquals(3, repo.getTrafficLights().get(0).getType());
        assertEquals(2, repo.getMobileRadars().get(0).getType());
        assertEquals(-1, repo.getTutorRadars().get(0).getType());
        assertEquals(-2, repo.getTutorRadars().get(1).getType());
    }

    /** The alert distance: the set one, or metres covered in offset + 15 s; widened ahead at speed */
    @Test
    public void computesAlertDistance() {
        RadarRepository repo = new RadarRepository(ctx);
        repo.load("0", 0, false); // reads the distance setting, 500 m by default
        CameraPoint north = new CameraPoint(48.01, 2.0, "50", 1, 50, 0);
        // At the set 500 m, facing the camera at 5 m/s, the result is 500 whether the last
        // argument is 800 or 300.
        assertEquals(500, repo.computeAlertDistance(2, at(48.0, 2.0, 0, 5), north, 800), 0);
        assertEquals(500, repo.computeAlertDistance(2, at(48.0, 2.0, 0, 5), north, 300), 0);
        // 80 km/h, camera straight abeam: 500 / 1.5
        assertEquals(333.3, repo.computeAlertDistance(2, at(48.0, 2.0, 270, 22.222f), north, 300), 0.1);

        // A distance setting of "0" switches to the speed-based distance, which load picks up
        // again.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("pref_distance", "0").commit();
        repo.load("0", 0, false);
        // 1000 here acts as 1 s: 20 m/s × (1 + 15) s = 320 m heading away (bearing 180), widened
        // to 340 m facing the camera.
        assertEquals(340, repo.computeAlertDistance(2, at(48.0, 2.0, 0, 20), north, 1000), 0.01);
        assertEquals(320, repo.computeAlertDistance(2, at(48.0, 2.0, 180, 20), north, 1000), 0.01);
        // With no speed set, the result falls back to 500 m.
        assertEquals(500, repo.computeAlertDistance(2, at(48.0, 2.0, 0, 0), north, 1000), 0);
    }

    /** Heading checks: is the camera ahead, and does its direction match the driver's */
    @Test
    public void checksHeadings() {
        RadarRepository repo = new RadarRepository(ctx);
        CameraPoint north = new CameraPoint(48.01, 2.0, "50", 1, 50, 100);
        // The camera is due north: bearing 10 counts as heading towards it and bearing 190 does
        // not.
        assertTrue(repo.isHeadingTowards(at(48.0, 2.0, 10, 20), north));
        assertFalse(repo.isHeadingTowards(at(48.0, 2.0, 190, 20), north));
        assertTrue(repo.isHeadingTowards(at(48.0, 2.0, 0, 20), north)); // bearing 0: unknown

        // The camera's heading is 100: a bearing of 90 gives true and the opposite 280 gives
        // false, while a camera heading of 0 gives true even at 280.
        assertTrue(repo.isNotApproaching(at(48.0, 2.0, 90, 20), north));
        assertFalse(repo.isNotApproaching(at(48.0, 2.0, 280, 20), north));
        assertTrue(repo.isNotApproaching(at(48.0, 2.0, 280, 20), new CameraPoint(48.01, 2.0, "50", 1, 50, 0)));
    }
}
