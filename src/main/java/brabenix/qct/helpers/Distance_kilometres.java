/*
 * Immutable kilometre value with labels; both formats keep up to two decimals and drop trailing
 * zeros, so 1.5 prints "1.5 km" and 2 prints "2 kilometres".
 */
package brabenix.qct.helpers;

import java.text.DecimalFormat;

public class Distance_kilometres {
    public final String units;
    public final String shortUnits;
    public final double value;

    private static final DecimalFormat twoSigDigits = new DecimalFormat("0.##");

    public Distance_kilometres(double kilometres) {
        this.units = "kilometres";
        this.shortUnits = "km";
        this.value = kilometres;
    }

    public String longFormat() {
        return twoSigDigits.format(value) + " " + units;
    }

    public String shortFormat() {
        return twoSigDigits.format(value) + " " + shortUnits;
    }
}
