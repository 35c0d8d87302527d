/*
 * A GregorianCalendar that copies the 12-hour hour and the millisecond into public fields each
 * time it recomputes its fields, so tag code can read them directly after any time change.
 */
package app.watchface.time;

import java.util.GregorianCalendar;

/**
 * The calendar that tags are evaluated against. The public fields mirror HOUR and MILLISECOND and
 * are refreshed every time the calendar computes its fields, so they follow setTimeInMillis.
 */
public class WatchCalendar extends GregorianCalendar {

    /** The 12-hour hour, 0 to 11 (Calendar.HOUR). */
    public int hourOf12;

    /** The milliseconds within the second (Calendar.MILLISECOND). */
    public long millisOfSecond;

    public WatchCalendar() {
        super();
    }

    @Override
    protected void computeFields() {
        // The superclass must run first, because internalGet reads the fields it has just
        // computed.
        super.computeFields();
        hourOf12 = internalGet(HOUR);
        millisOfSecond = internalGet(MILLISECOND);
    }
}
