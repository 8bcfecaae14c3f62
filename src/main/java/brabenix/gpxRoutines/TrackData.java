/*
 * Turns a list of track points into graph points of looked-up elevation against distance along the
 * track. getTrackData() first thins the points: a point is kept only when it lies at least 30 from
 * the last kept point, and each kept point gets the distance summed over every raw step so far. It
 * then removes kept points whose elevation repeats that of the next kept one.
 */
package brabenix.gpxRoutines;

import java.util.ArrayList;

import brabenix.globalRoutines.Constants;
import brabenix.globalRoutines.Elevations;
import brabenix.globalRoutines.Tools;

public class TrackData
{
    /**
     * Supplies elevation by latitude and longitude, so the track points' own altitude is not used.
     */
    Elevations elevations = new Elevations();

    public ArrayList<RouteGraphPoint> getTrackData(ArrayList<TrackPoint> trackPoints)
    {
        double distance = 0.0d;
        RouteGraphPoint prevGraphPoint = null;
        ArrayList<RouteGraphPoint> graphPoints = new ArrayList<>();

        for (int i=0; i < trackPoints.size(); i++)
        {
            boolean useGraphPoint = true;
            TrackPoint thisPoint = trackPoints.get(i);
            int ele;
            boolean noElevationData = false;

            if (i != 0)
            {
                // Point 0 is always kept, so prevGraphPoint is set whenever i is not 0.
                double estimatedDist = Tools.calcDistance(thisPoint.latLng().getLat(), thisPoint.latLng().getLng(), prevGraphPoint.latitude, prevGraphPoint.longitude);

                // Skip points too close to the previous graph point, but always keep the last one
                if (i != trackPoints.size() - 1 && estimatedDist < 30)
                {
                    useGraphPoint = false;
                }

                TrackPoint prevPoint = trackPoints.get(i - 1);
                estimatedDist = Tools.calcDistance(prevPoint.latLng().getLat(), prevPoint.latLng().getLng(), thisPoint.latLng().getLat(), thisPoint.latLng().getLng());
                // Distance sums each consecutive step, including steps to skipped points, so
                // thinning does not shorten it.
                distance += estimatedDist;
            }

            if (useGraphPoint)
            {
                ele = elevations.getElevation(thisPoint.latLng().getLat(), thisPoint.latLng().getLng());

                // Missing elevation becomes 0 with the flag set, so the elevation value alone does
                // not tell 0 from no data.
                if (ele == Constants.noData)
                {
                    noElevationData = true;
                    ele = 0;
                }

                RouteGraphPoint gPoint = new RouteGraphPoint(thisPoint.latLng().getLat(), thisPoint.latLng().getLng(), ele, distance, noElevationData);

                graphPoints.add(gPoint);

                prevGraphPoint = gPoint;
            }
        }

        // Remove points whose elevation matches the following kept point
        double prevHeight = 0.0d;
        // Stops before index 0, so the first point is never removed. Example: elevations 100, 100,
        // 120, 120 become 100, 100, 120.
        for (int i=graphPoints.size()-1; i > 0; i--)
        {
            if (i == graphPoints.size()-1)
            {
                prevHeight = graphPoints.get(i).elevation;
            }
            else if (prevHeight == graphPoints.get(i).elevation)
            {
                graphPoints.remove(i);
            }
            else
            {
                prevHeight = graphPoints.get(i).elevation;
            }
        }

        return graphPoints;
    }
}
