/*
 * Sun zenith angles in degrees for sunrise and sunset: official 90.8333, plus civil 96, nautical
 * 102 and astronomical 108.
 */
package sun;

import java.math.BigDecimal;

public class Zenith {
    public static final Zenith ASTRONOMICAL = new Zenith(108.0d);
    public static final Zenith CIVIL = new Zenith(96.0d);
    public static final Zenith NAUTICAL = new Zenith(102.0d);
    public static final Zenith OFFICIAL = new Zenith(90.8333d);
    /**
     * BigDecimal.valueOf keeps the decimal form, so 90.8333 stays exact.
     */
    private final BigDecimal degrees;

    public Zenith(double degrees) {
        this.degrees = BigDecimal.valueOf(degrees);
    }

    public BigDecimal getDegrees() {
        return this.degrees;
    }
}
