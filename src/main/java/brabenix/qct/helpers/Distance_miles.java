/*
 * Immutable miles value; both formats round to at most two decimals and use "miles" as both
 * labels, so 0.93 shows as "0.93 miles" either way.
 */
package brabenix.qct.helpers;

import java.text.DecimalFormat;

public class Distance_miles {
    public final String units;
    public final String shortUnits;
    public final double value;

    private static final DecimalFormat twoSigDigits = new DecimalFormat("0.##");

    public Distance_miles(double miles) {
        this.units = "miles";
        this.shortUnits = "miles";
        this.value = miles;
    }

    public String longFormat() {
        return twoSigDigits.format(value) + " " + units;
    }

    public String shortFormat() {
        return twoSigDigits.format(value) + " " + shortUnits;
    }
}
