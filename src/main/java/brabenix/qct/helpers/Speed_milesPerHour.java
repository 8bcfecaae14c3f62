/*
 * Immutable miles-per-hour value with long and short unit labels, without formatting methods.
 */
package brabenix.qct.helpers;

public class Speed_milesPerHour {
    public final String units;
    public final String shortUnits;
    public final double value;

    public Speed_milesPerHour(double mph) {
        this.units = "milesPerHour";
        this.shortUnits = "mph";
        this.value = mph;
    }
}
