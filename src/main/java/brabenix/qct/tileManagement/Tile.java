/*
 * Pairs a tile's grid column and row with its decoded bitmap.
 */
package brabenix.qct.tileManagement;

import android.graphics.Bitmap;

public class Tile {
    public final double x, y;
    public final Bitmap img;

    public Tile(double x, double y, Bitmap img) {
        this.x = x;
        this.y = y;
        this.img = img;
    }
}
