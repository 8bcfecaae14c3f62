/*
 * Holds one recorded point. Its position, time and speed are fixed at construction, while
 * cummulativeDistance and altitude can be changed later through setters.
 */
package brabenix.gpxRoutines;

import java.util.Date;

import brabenix.osRoutines.LatLng;

public class TrackPoint
{
    private final LatLng latLng;
    private final Date pointTime;
    private double cummulativeDistance;
    private double altitude;
    private final double speed;

    /**
     * The arguments, in order, are position, time, cumulative distance, height and speed; only
     * distance and height can be replaced after construction.
     */
    public TrackPoint(LatLng latLng, Date pointTime, double distanceMetres, double thisHeight, double thisSpeed)
    {
        this.latLng = latLng;
        this.pointTime = pointTime;
        this.cummulativeDistance = distanceMetres;
        this.altitude = thisHeight;
        this.speed = thisSpeed;
    }

    public LatLng latLng()
    {
        return latLng;
    }

    public double cummulativeDistance()
    {
        return cummulativeDistance;
    }

    public void setCummulativeDistance(double cummulativeDistance)
    {
        this.cummulativeDistance = cummulativeDistance;
    }

    public double speed()
    {
        return speed;
    }

    public double altitude()
    {
        return altitude;
    }

    public void setAltitude(double altitude)
    {
        this.altitude = altitude;
    }

    public Date pointTime()
    {
        return pointTime;
    }
}
