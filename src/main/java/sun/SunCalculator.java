/*
 * Computes the day's sunrise and sunset for a fixed position and time zone. It passes the given
 * calendar to a SolarCalculator together with the official zenith of 90.8333 degrees.
 */
package sun;

import java.util.Calendar;
import java.util.TimeZone;

import geo.Position;
import solar.SolarCalculator;

public class SunCalculator {
    private Position position;
    private SolarCalculator solarCalculator;

    public SunCalculator(Position position, TimeZone timeZone) {
        this.position = position;
        this.solarCalculator = new SolarCalculator(position, timeZone);
    }

    public Calendar computeSunrise(Calendar calendar) {
        return this.solarCalculator.getSunrise(Zenith.OFFICIAL, calendar);
    }

    public Calendar computeSunset(Calendar calendar) {
        return this.solarCalculator.getSunset(Zenith.OFFICIAL, calendar);
    }
}
