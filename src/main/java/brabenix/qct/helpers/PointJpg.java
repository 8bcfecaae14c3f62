package brabenix.qct.helpers;

/**
 * Tile indices x, y with pixel offsets from that tile's centre.
 */
public class PointJpg {

    public final int x;
    public final int y;
    public final double lngPixels;
    public final double latPixels;


    public PointJpg(int inX, int inY, double llngPixels, double llatPixels) {
        this.x = inX;
        this.y = inY;
        this.lngPixels = llngPixels;
        this.latPixels = llatPixels;
    }
}
