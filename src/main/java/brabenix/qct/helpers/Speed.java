/*
 * Converts one metres-per-second value into km/h and mph, building all three unit objects together
 * in setSpeed, which only the constructor calls.
 */
package brabenix.qct.helpers;

public class Speed {
    private static final double metresPerSecToKmPerHour = 3.6;
    private static final double metresPerSecToMilesPerHour = 2.23693629;
    private Speed_metresPerSec metresPerSec;
    public Speed_kilometresPerHour kilometresPerHour;
    public Speed_milesPerHour milesPerHour;


    public Speed(double metresPerSec) {
        setSpeed(metresPerSec);
    }

    private void setSpeed(double metresPerSec) {
        this.metresPerSec = new Speed_metresPerSec(metresPerSec);
        // E.g. 10 m/s gives 36 km/h and about 22.37 mph.
        if (metresPerSec != 0D) {
            this.kilometresPerHour = new Speed_kilometresPerHour(metresPerSec*metresPerSecToKmPerHour);
        } else {
            this.kilometresPerHour = new Speed_kilometresPerHour(0D);
        }
        this.milesPerHour = new Speed_milesPerHour(metresPerSec * metresPerSecToMilesPerHour);
    }



}
