/*
 * Holds one graph point: position, distance along the track and elevation, with noElevationData
 * set when the elevation was missing and 0 was used.
 */
package brabenix.gpxRoutines;

public class RouteGraphPoint
{
    public double elevation;
    public double distance;
    public double latitude;
    public double longitude;
    public boolean noElevationData;

    public RouteGraphPoint(double latitude, double longitude, double elevation, double distance, boolean noElevationData)
    {
        this.elevation = elevation;
        this.distance = distance;
        this.latitude = latitude;
        this.longitude = longitude;
        this.noElevationData = noElevationData;
    }
}
