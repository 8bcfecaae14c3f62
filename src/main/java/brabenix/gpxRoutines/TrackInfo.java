/*
 * Holds the summary of one track, read and written through paired getters and setters. It covers
 * the name, distance, heights, speeds, times, battery levels and display attributes, and can also
 * hold the track's points and graph points. Speeds and time taken are not stored but derived from
 * the start and end times, the distance and the paused time, and each returns 0 when either time
 * is missing. clone() copies the fields one level deep, so the copy shares its lists, TrackFile
 * and Effort with the original.
 */
package brabenix.gpxRoutines;

import java.util.ArrayList;
import java.util.Date;

import brabenix.globalRoutines.Effort;

public class TrackInfo implements Cloneable
{
    /**
     * Marks min and max height as not yet set until a setter replaces them.
     */
    private static final double noData = -9999.0d;
    private int pointsCount = 0;
    private String name = "";
    private double distance = 0.0d;
    private double heightGained = 0.0d;
    private double heightLost = 0.0d;
    private double maxSpeed = 0.0d;
    private Date startTime = null;
    private Date endTime = null;
    private double batteryStartLevel = 0;
    private double batteryFinishLevel = 0;
    private Date batteryStartTime = null;
    private double minHeight = noData;
    private double maxHeight = noData;
    /**
     * Kept as strings and passed through unchanged by their accessors.
     */
    private String mmtcolor = "660000FF";
    private String mmtwidth = "6";
    private String mmtvisible = "true";

    public String timeZone = "+00:00"; // Local time difference from UTC

    private double groundDistance = 0.0d;

    public TrackFile trackFile = null;

    public boolean multiTrack = false;

    public Effort effort;

    /**
     * Starts empty rather than null, so callers can add graph points without a null check.
     */
    public ArrayList<RouteGraphPoint> graphPoints = new ArrayList<>();

    /**
     * Milliseconds that walkSpeed() deducts from the elapsed time.
     */
    private long pausedMillis = 0;

    private ArrayList<TrackPoint> trackPoints;

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Object.clone copies field values, so the list and object fields point to the same
        // instances in both copies, and a change to graphPoints in one shows in the other.
        return super.clone();
    }

    public String name()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    @SuppressWarnings({"unused"})
    public String timeZone()
    {
        return timeZone;
    }

    public void setTimeZone(String timeZone)
    {
        this.timeZone = timeZone;
    }

    public ArrayList<TrackPoint> trackPoints()
    {
        return trackPoints;
    }

    public void setTrackPoints(ArrayList<TrackPoint> trackPoints)
    {
        this.trackPoints = trackPoints;
    }

    public double distance()
    {
        return distance;
    }

    public void setDistance(double distance)
    {
        this.distance = distance;
    }

    public int pointsCount()
    {
        return pointsCount;
    }

    public void setPointsCount(int pointsCount)
    {
        this.pointsCount = pointsCount;
    }

    public double groundDistance()
    {
        return groundDistance;
    }

    public void setGroundDistance(double groundDistance)
    {
        this.groundDistance = groundDistance;
    }

    public double heightGained()
    {
        return heightGained;
    }

    public void setHeightGained(double heightGained)
    {
        this.heightGained = heightGained;
    }

    public double heightLost()
    {
        return heightLost;
    }

    public void setHeightLost(double heightLost)
    {
        this.heightLost = heightLost;
    }

    public double avgSpeed()
    {
        if (endTime == null || startTime == null)
            return 0;

        // Elapsed milliseconds from start to end.
        long timeTaken = endTime().getTime() - startTime().getTime();

        if (distance() != 0)
        {
            // Distance per second: 1000 over 500000 ms gives 2.0. A zero time with non-zero
            // distance gives an infinite result.
            return distance() / (timeTaken / 1000.0f);
        }
        else
        {
            return 0;
        }
    }

    @SuppressWarnings({"unused"})
    public double walkSpeed()
    {
        if (endTime == null || startTime == null)
            return 0;

        long timeTaken = endTime().getTime() - startTime().getTime();

        // With no pause recorded, the result equals avgSpeed().
        if (pausedMillis == 0)
            return avgSpeed();

        timeTaken -= pausedMillis;

        if (distance() != 0)
        {
            double wSpeed = distance() / (timeTaken / 1000.0);

            // Example: 1000 over 600000 ms with 100000 ms paused gives 1000 / 500 = 2.0. A pause
            // longer than the elapsed time makes the time, and so the speed, negative, and this
            // clamps it to 0.
            if (wSpeed < 0.0)
                wSpeed = 0.0;

            return wSpeed;
        }
        else
        {
            return 0;
        }
    }

    public double maxSpeed()
    {
        return maxSpeed;
    }

    public void setMaxSpeed(double maxSpeed)
    {
        this.maxSpeed = maxSpeed;
    }

    public Date startTime()
    {
        return startTime;
    }

    public void setStartTime(Date startTime)
    {
        this.startTime = startTime;
    }

    public Date endTime()
    {
        return endTime;
    }

    public void setEndTime(Date endTime)
    {
        this.endTime = endTime;
    }

    public long pausedMillis()
    {
        return pausedMillis;
    }

    public void setPauseMillis(long pausedMillis)
    {
        this.pausedMillis = pausedMillis;
    }

    @SuppressWarnings({"unused"})
    public void setBatteryStartTime(Date batteryStartTime)
    {
        this.batteryStartTime = batteryStartTime;
    }

    public double batteryStartLevel()
    {
        return batteryStartLevel;
    }

    public void setBatteryStartLevel(double batteryStartLevel)
    {
        this.batteryStartLevel = batteryStartLevel;
    }

    public double batteryFinishLevel()
    {
        return batteryFinishLevel;
    }

    public void setBatteryFinishLevel(double batteryFinishLevel)
    {
        this.batteryFinishLevel = batteryFinishLevel;
    }

    public long timeTaken()
    {
        if (endTime == null || startTime == null)
            return 0;

        // In milliseconds; the result is negative if endTime is before startTime.
        return endTime().getTime() - startTime().getTime();
    }

    public double minHeight()
    {
        return minHeight;
    }

    public void setMinHeight(double minHeight)
    {
        this.minHeight = minHeight;
    }

    public double maxHeight()
    {
        return maxHeight;
    }

    public void setMaxHeight(double maxHeight)
    {
        this.maxHeight = maxHeight;
    }

    public String mmtcolor()
    {
        return mmtcolor;
    }

    public void setMmtcolor(String mmtcolor)
    {
        this.mmtcolor = mmtcolor;
    }

    public String mmtwidth()
    {
        return mmtwidth;
    }

    public void setMmtwidth(String mmtwidth)
    {
        this.mmtwidth = mmtwidth;
    }

    public String mmtvisible()
    {
        return mmtvisible;
    }

    public void setMmtvisible(String mmtvisible)
    {
        this.mmtvisible = mmtvisible;
    }
}
