/*
 * Immutable km/h value with a long label and the short label "kph"; no formatting methods.
 */
package brabenix.qct.helpers;

public class Speed_kilometresPerHour {
    public final String units;
    public final String shortUnits;
    public final double value;

    public Speed_kilometresPerHour(double kph) {
        this.units = "kilometresPerHour";
        this.shortUnits = "kph";
        this.value = kph;
    }
}
