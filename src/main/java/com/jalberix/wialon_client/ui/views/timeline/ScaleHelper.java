package com.jalberix.wialon_client.ui.views.timeline;

/**
 * Turns the timeline's scale factor into the time of one row: 30 minutes at 1.0, less when the
 * rows are spread, more when they are pinched, always one of the steps that divide a day.
 */
public class ScaleHelper {
    private static final long MINUTE = 60 * 1000L;
    private static final long BASE_STEP = 30 * MINUTE;
    private static final long[] STEPS = {
        5 * MINUTE, 10 * MINUTE, 15 * MINUTE, 20 * MINUTE, 30 * MINUTE,
        60 * MINUTE, 120 * MINUTE, 180 * MINUTE, 240 * MINUTE
    };

    /** The step in ms nearest (by ratio) to 30 minutes divided by the scale factor. */
    public Long convert(double scaleFactor) {
        double wanted = BASE_STEP / scaleFactor;
        long best = STEPS[0];
        for (long step : STEPS) {
            if (Math.abs(Math.log(step / wanted)) < Math.abs(Math.log(best / wanted))) {
                best = step;
            }
        }
        return best;
    }
}
