/*
 * Immutable metre value with long and short labels; the "0.#" pattern keeps at most one decimal,
 * so 12.0 prints "12 m" and 12.34 prints "12.3 metres".
 */
package brabenix.qct.helpers;

import java.text.DecimalFormat;

public class Distance_metres {
    public final String units;
    public final String shortUnits;
    public final double value;

    private static final DecimalFormat oneSigDigits = new DecimalFormat("0.#");

    public Distance_metres(double metres) {
        this.units = "metres";
        this.shortUnits = "m";
        this.value = metres;
    }

    public String longFormat() {
        return oneSigDigits.format(value) + " " + units;
    }

    public String shortFormat() {
        return oneSigDigits.format(value) + " " + shortUnits;
    }
}
