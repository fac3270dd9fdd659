/*
 * Event reporting progress as current out of maximum, with a percentage.
 */
package ca.pelvirex.java.notify.event;

public class ProgressEvent extends Event {
    public int current, maximum;
    public double percentage = 0d;
    public int percentageRound = 0;

    public ProgressEvent(int current, int maximum) {

        super("progress: " + current + "/" + maximum);
        this.maximum = maximum;
        this.current = current;
        // Both percentages stay 0 unless current is positive; 3 of 8 gives 37.5, rounded to 38.
        if (current > 0) {
            percentage = ((double) current) * 100 / ((double) maximum);
            percentageRound = (int) Math.round(percentage);
        }
    }
}
