package brabenix.globalRoutines;

import java.util.Locale;

public class SrtmId{
    String id="";
    String viewFinderSquare="";
    boolean failed;

    private final char[] alphabet="ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    /*
        one degree zones of latitude have an id of the southwestern coordinates - ie N42W007
            note N=nearest integer <=, W=nearest integer >=
        '6 degree wide strips of longitude, '4 degree high blocks of latitude
     */

    public SrtmId(double lat, double lng) {
        // Both ids are fixed at construction; changing lat or lng later requires a new SrtmId.
        id = deduceSrtmId(lat,lng);
        viewFinderSquare = deduceViewfinderSquare(lat,lng);
        failed = false;
    }

    /** Two SrtmIds for the same tile are equal, so a tile already queued is not queued again. */
    @Override
    public boolean equals(Object other) {
        return other instanceof SrtmId && id.equals(((SrtmId) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    /**
     * Example: lat 42.5, lng -6.3 gives N42W007. lat 42.0 gives N41 and lng -7.0 gives W007,
     * because a whole number belongs to the square south or west of it.
     */
    private String deduceSrtmId(double lat, double lng) {
        String hgtFile="";

        //  get latitude element
        if (lat>0){
            hgtFile = hgtFile + "N";
            if (lat%1==0){
                String latPart = String.format(Locale.US, "%02d", (int)lat-1);
                hgtFile = hgtFile+latPart;  //<--- a whole number (for example 83, in north) belongs in the square below it, so reduce the number and retain the N (north) identifier
            } else {
                String latPart = String.format(Locale.US, "%02d", (int)Math.floor(lat));
                hgtFile = hgtFile + latPart;
            }
        } else {
            hgtFile = hgtFile + "S";
            // Latitude 0 also lands here and gives S01. lat -33.2 gives floor(34.2), so S34.
            String latPart = String.format(Locale.US, "%02d", (int)Math.floor(-lat+1)); //<--- if a whole number (for example -83, in south, it belongs in the southern square defined as 84S. so increment and retain the S (south) identifier
            hgtFile = hgtFile + latPart;
        }

        //get longitude element
        if ((lng>0) && (lng<=180)){
            hgtFile = hgtFile + "E";
            String lonPart = String.format(Locale.US, "%03d", (int) Math.floor(lng));
            hgtFile = hgtFile + lonPart;
        } else if ((lng<=0) && (lng>=-180)){
            hgtFile = hgtFile + "W";
            if (lng%1==0) {
                String lonPart = String.format(Locale.US, "%03d", (int) -lng);
                hgtFile = hgtFile + lonPart;
            } else {
                String lonPart = String.format(Locale.US, "%03d", (int) Math.floor(-lng+1));
                hgtFile = hgtFile + lonPart;
            }
        } else {
            // A longitude outside ±180 discards the latitude part too, so the whole id is empty.
            hgtFile = "";
        }

        return hgtFile;
    }

    /**
     * Example north: lat 42.5, lng -6.3 gives row floor(42/4) = 10, letter K; column floor(173/6)
     * + 1 = 29; result K29. Example south: lat -33.2, lng 151 gives row 8, letter I; column
     * floor(331/6) + 1 = 56; result SI56.
     */
    public String deduceViewfinderSquare(double lat, double lng) {
        // row letter per 4 degrees of latitude, column number per 6 degrees of longitude
        String row_id = "";
        String col_id = "";
        String squareId = "";
        if (lat>=0) {
            int r=0;
            if (Math.floor(lat)!=0){
                r =(int) Math.floor((int)Math.floor(lat) / 4d);
            }
            int c =0;
            double val = Math.floor(lng+180d) % 360d;
            if (val!=0d){
                val = Math.floor(val / 6d);
                c = (int) (val+1);
            }
            row_id = String.valueOf(alphabet[r]);
            col_id = String.format(Locale.US, "%02d", c);
            squareId = row_id + col_id;
        } else if (lat<0) {
            int r = (int) Math.floor(-lat / 4d);
            row_id = String.valueOf(alphabet[r]);
            int c = (int) (Math.floor((lng+180d) % 360d/6d) + 1);
            col_id = String.format(Locale.US, "%02d", c);
            squareId = "S" + row_id + col_id;
        }
        return squareId;
    }
}
