/*
 * Holds one distance in four units, all derived from a single metre value. Every change goes
 * through setDistance, which rebuilds the metre, kilometre, feet and miles objects together so the
 * units agree.
 */
package brabenix.qct.helpers;

public class Distance {
    private static final double metresToFeet = 3.2808399;
    private static final double metresToMiles = 0.000621371192;

    public Distance_metres metres;
    public Distance_kilometres kilometres;
    public Distance_feet feet;
    public Distance_miles miles;

    public Distance() {
        this.metres = new Distance_metres(0D);
        this.kilometres = new Distance_kilometres(0D);
        this.feet = new Distance_feet(0D);
        this.miles = new Distance_miles(0D);
    }

    public Distance(double metres) {
        setDistance(metres);
    }

    private void setDistance(double metres) {
        this.metres = new Distance_metres(metres);
        if (metres != 0D) {
            this.kilometres = new Distance_kilometres(metres/1000D);
        } else {
            this.kilometres = new Distance_kilometres(0D);
        }
        this.feet = new Distance_feet(metres * metresToFeet);
        this.miles = new Distance_miles(metres * metresToMiles);
    }

    public void add(double metres) {
        // Adds to the stored metres and rebuilds every unit; e.g. 1000 m plus 500 gives 1500 m,
        // 1.5 km and about 4921.3 ft.
        setDistance(this.metres.value + metres);
    }

    public void add(Distance distance) {
        setDistance(this.metres.value + distance.metres.value);
    }

}
