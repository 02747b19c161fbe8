package solar;

import java.util.Calendar;
import java.util.TimeZone;

import geo.Position;
import sun.Zenith;

/**
 * Sunrise and sunset of a day at a position, by the US Naval Observatory's almanac method: the
 * sun's mean anomaly, true longitude, right ascension and declination at the approximate time of
 * the event give its local hour angle at the zenith asked for. Accurate to a minute or two.
 */
public class SolarCalculator {
    private final Position position;
    private final TimeZone timeZone;

    public SolarCalculator(Position position, TimeZone timeZone) {
        this.position = position;
        this.timeZone = timeZone;
    }

    public Calendar getSunrise(Zenith zenith, Calendar date) {
        return compute(zenith, date, true);
    }

    public Calendar getSunset(Zenith zenith, Calendar date) {
        return compute(zenith, date, false);
    }

    // The event on the date's day in the time zone; null when the sun stays up or down all day.
    private Calendar compute(Zenith zenith, Calendar date, boolean rising) {
        double lngHours = position.getLongitude() / 15;
        double t = date.get(Calendar.DAY_OF_YEAR) + ((rising ? 6 : 18) - lngHours) / 24;
        double anomaly = 0.9856 * t - 3.289;
        double longitude = normalize(anomaly + 1.916 * sin(anomaly) + 0.020 * sin(2 * anomaly) + 282.634);
        double ascension = normalize(Math.toDegrees(Math.atan(0.91764 * Math.tan(Math.toRadians(longitude)))));
        // in the same quadrant as the longitude, in hours
        ascension = (ascension + Math.floor(longitude / 90) * 90 - Math.floor(ascension / 90) * 90) / 15;
        double sinDeclination = 0.39782 * sin(longitude);
        double cosDeclination = Math.cos(Math.asin(sinDeclination));
        double latitude = position.getLatitude();
        double cosHour = (Math.cos(Math.toRadians(zenith.getDegrees().doubleValue())) - sinDeclination * sin(latitude))
                / (cosDeclination * Math.cos(Math.toRadians(latitude)));
        if (cosHour > 1 || cosHour < -1) return null;
        double hourAngle = Math.toDegrees(Math.acos(cosHour));
        if (rising) hourAngle = 360 - hourAngle;
        double localMeanTime = hourAngle / 15 + ascension - 0.06571 * t - 6.622;
        Calendar result = Calendar.getInstance(timeZone);
        result.clear();
        result.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        double offsetHours = timeZone.getOffset(result.getTimeInMillis() + 43200000L) / 3600000.0;
        double hours = ((localMeanTime - lngHours + offsetHours) % 24 + 24) % 24;
        int minutes = (int) Math.round(hours * 60);
        result.set(Calendar.HOUR_OF_DAY, minutes / 60);
        result.set(Calendar.MINUTE, minutes % 60);
        return result;
    }

    private static double sin(double degrees) {
        return Math.sin(Math.toRadians(degrees));
    }

    private static double normalize(double degrees) {
        return (degrees % 360 + 360) % 360;
    }
}
