/*
 * Package-private metres-per-second holder; its value is private with no getter, so only the
 * labels are readable.
 */
package brabenix.qct.helpers;

class Speed_metresPerSec {
    public final String units;
    public final String shortUnits;
    private final double value;

    public Speed_metresPerSec(double metresPerSec) {
        this.units = "metresPerSec";
        this.shortUnits = "mps";
        this.value = metresPerSec;
    }
}
