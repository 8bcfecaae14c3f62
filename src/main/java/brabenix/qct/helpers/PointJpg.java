/*
 * Result of getPointJpg: tile indices x and y plus the rounded pixel offset from that tile's
 * centre along longitude and latitude.
 */
package brabenix.qct.helpers;

public class PointJpg {

    public final int x;
    public final int y;
    public final double lngPixels;
    public final double latPixels;


    public PointJpg(int x, int y, double lngPixels, double latPixels) {
        this.x = x;
        this.y = y;
        this.lngPixels = lngPixels;
        this.latPixels = latPixels;
    }
}
