/*
 * Immutable result of an elevation profile: climb, descent, extremes, and whether data was
 * missing.
 */
package brabenix.globalRoutines;

public class Effort {
    public final double heightGained;
    /**
     * When built by Elevations.calcEffort this is zero or negative, because drops are summed as
     * negative differences.
     */
    public final double heightLost;
    public final double maxHeight;
    public final double minHeight;
    /**
     * When true, the other fields cover only the points read before the first gap.
     */
    public final boolean noData;

    public Effort(double heightGained, double heightLost, double maxHeight, double minHeight, boolean noData) {
        this.heightGained = heightGained;
        this.heightLost = heightLost;
        this.noData = noData;
        this.minHeight = minHeight;
        this.maxHeight = maxHeight;
    }
}
