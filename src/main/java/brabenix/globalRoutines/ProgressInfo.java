/*
 * Mutable holder for one progress report: a text id, a text, a maximum and a current value.
 */
package brabenix.globalRoutines;

public class ProgressInfo {
    public int textId;
    public String text;
    public int max;
    public int progress;
}
