/*
 * Immutable feet value with unit labels; both formats keep at most one decimal, so 4921.26 prints
 * as "4921.3 feet" or "4921.3 ft".
 */
package brabenix.qct.helpers;

import java.text.DecimalFormat;

public class Distance_feet {
    public final String units;
    public final String shortUnits;
    public final double value;

    private static final DecimalFormat oneSigDigits = new DecimalFormat("0.#");

    public Distance_feet(double feet) {
        this.units = "feet";
        this.shortUnits = "ft";
        this.value = feet;
    }

    public String longFormat() {
        return oneSigDigits.format(value) + " " + units;
    }

    public String shortFormat() {
        return oneSigDigits.format(value) + " " + shortUnits;
    }
}
