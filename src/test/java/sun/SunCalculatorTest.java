package sun;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import geo.Position;

/**
 * The day of the map's sun-based night mode (J11). Plain JUnit: Robolectric loads no class of a
 * package named "sun" in its sandbox.
 */
public class SunCalculatorTest {

    /** Paris: sunrise 05:47 and sunset 21:58 on 21 June, 08:42 and 16:56 on 21 December */
    @Test
    public void sunriseAndSunset() {
        TimeZone paris = TimeZone.getTimeZone("Europe/Paris");
        SunCalculator sun = new SunCalculator(new Position(48.8566, 2.3522), paris);
        SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.US);
        time.setTimeZone(paris);
        Calendar day = Calendar.getInstance(paris);
        day.set(2024, Calendar.JUNE, 21);
        assertEquals("05:47 21:58", time.format(sun.computeSunrise(day).getTime()) + " " + time.format(sun.computeSunset(day).getTime()));
        day.set(2024, Calendar.DECEMBER, 21);
        assertEquals("08:42 16:56", time.format(sun.computeSunrise(day).getTime()) + " " + time.format(sun.computeSunset(day).getTime()));
    }
}
