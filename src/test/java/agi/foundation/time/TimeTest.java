/*
 * Tests JulianDate, held as a day number plus seconds into the day, and Duration, held as days
 * plus seconds, around the 86400 s day boundary and with negative amounts. Adding or subtracting
 * durations carries seconds into or out of whole days, and both the constructors and arithmetic
 * normalise the parts. The Duration tests check that days and seconds take one sign, then check
 * scaling and ordering with negative values.
 */
package agi.foundation.time;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class TimeTest
{
    /**
     * 50 s before the end of the day, so a 100 s step crosses into the next day.
     */
    private static final JulianDate LATE_IN_DAY = new JulianDate(2451545, 86350.0);

    @Test
    public void addingSecondsRollsOverTheDayBoundaryAndBack()
    {
        JulianDate next = LATE_IN_DAY.addSeconds(100.0);
        // 86350 + 100 = 86450, which is one day plus 50 s.
        assertEquals(new JulianDate(2451546, 50.0), next);

        JulianDate viaDuration = JulianDate.add(LATE_IN_DAY, Duration.fromSeconds(100.0));
        assertTrue(JulianDate.equals(next, viaDuration));

        JulianDate back = JulianDate.subtract(next, Duration.fromSeconds(100.0));
        assertTrue(JulianDate.equals(LATE_IN_DAY, back));
        // Equal dates reached by different routes must hash alike.
        assertEquals(LATE_IN_DAY.hashCode(), back.hashCode());

        // Seconds beyond a day, or below zero, given to the constructor are carried into the day.
        assertEquals(new JulianDate(2451547, 10.0), new JulianDate(2451545, 2 * 86400.0 + 10.0));
        // Minus 10 s becomes the previous day at 86400 - 10 = 86390.
        assertEquals(new JulianDate(2451544, 86390.0), new JulianDate(2451545, -10.0));
    }

    @Test
    public void differenceOfDatesAcrossTheBoundary()
    {
        JulianDate later = new JulianDate(2451546, 50.0);

        Duration forward = JulianDate.subtract(later, LATE_IN_DAY);
        // 50 s left in the first day plus 50 s into the next gives 100 s.
        assertEquals(Duration.fromSeconds(100.0), forward);
        assertEquals(100.0, forward.getTotalSeconds(), 0.0);

        Duration backward = JulianDate.subtract(LATE_IN_DAY, later);
        assertEquals(-100.0, backward.getTotalSeconds(), 0.0);
        assertEquals(backward, LATE_IN_DAY.subtract(later));

        // Several days apart: the whole days and the seconds are kept separately.
        Duration span = JulianDate.subtract(new JulianDate(2451550, 10.0), LATE_IN_DAY);
        // Five days minus 86340 s gives 4 days plus 60 s.
        assertEquals(4, span.getDays());
        assertEquals(60.0, span.getSeconds(), 0.0);
    }

    @Test
    public void negativeDurationsCrossBackOverTheBoundary()
    {
        JulianDate early = new JulianDate(2451546, 50.0);
        JulianDate previous = JulianDate.add(early, Duration.fromSeconds(-100.0));
        // 50 - 100 = -50 s, which becomes the previous day at 86350.
        assertEquals(LATE_IN_DAY, previous);

        // Subtracting a negative duration moves forward.
        assertEquals(early, JulianDate.subtract(LATE_IN_DAY, Duration.fromSeconds(-100.0)));

        JulianDate twoDaysBack = JulianDate.add(early, new Duration(-2, -100.0));
        // Day 2451544 at -50 s is carried back to day 2451543 at 86350.
        assertEquals(new JulianDate(2451543, 86350.0), twoDaysBack);
        assertTrue(JulianDate.lessThan(twoDaysBack, early));
        assertTrue(JulianDate.greaterThanOrEqual(early, twoDaysBack));
        assertTrue(JulianDate.notEquals(early, twoDaysBack));
    }

    @Test
    public void durationNormalisationKeepsDaysAndSecondsTheSameSign()
    {
        Duration negative = Duration.fromSeconds(-90000.0);
        // -90000 s is -86400 - 3600, so -1 day and -3600 s.
        assertEquals(-1, negative.getDays());
        assertEquals(-3600.0, negative.getSeconds(), 0.0);

        // Mixed signs are combined into one sign.
        Duration mixed = new Duration(1, -3600.0);
        // 1 day minus 3600 s is 82800 s, under one day.
        assertEquals(0, mixed.getDays());
        assertEquals(82800.0, mixed.getSeconds(), 0.0);
        Duration mixedNegative = new Duration(-2, 3600.0);
        // -172800 + 3600 = -169200 s, which is -1 day and -82800 s.
        assertEquals(-1, mixedNegative.getDays());
        assertEquals(-82800.0, mixedNegative.getSeconds(), 0.0);

        // Taking the absolute value of both parts gives the absolute duration.
        Duration absolute = new Duration(Math.abs(negative.getDays()), Math.abs(negative.getSeconds()));
        // 1 day plus 3600 s is the same as 90000 s.
        assertEquals(Duration.fromSeconds(90000.0), absolute);

        // -1.5 days splits into -1 day and -43200 s.
        assertEquals(new Duration(-1, -43200.0), Duration.fromDays(-1.5));
        // -90000 s plus 90000 s is exactly zero.
        assertEquals(Duration.getZero(), Duration.add(negative, absolute));
    }

    @Test
    public void durationMultiplyAndCompareWithNegativeValues()
    {
        Duration oneAndAHalfDays = new Duration(1, 43200.0);
        Duration flipped = Duration.multiply(oneAndAHalfDays, -1);
        // Multiplying by -1 flips the sign of both parts.
        assertEquals(new Duration(-1, -43200.0), flipped);

        // A fractional factor moves the fraction of the scaled days into the seconds.
        assertEquals(new Duration(0, 64800.0), Duration.multiply(oneAndAHalfDays, 0.5));
        // Times -2 gives -2 days and -86400 s, which normalise to -3 days.
        assertEquals(new Duration(-3, 0.0), Duration.multiply(oneAndAHalfDays, -2.0));

        Duration zero = Duration.getZero();
        assertTrue(Duration.lessThan(flipped, zero));
        assertTrue(Duration.greaterThan(zero, flipped));
        assertFalse(Duration.greaterThan(flipped, zero));
        // -1 day -1 s is less than -1 day, which is less than -86399 s.
        assertTrue(Duration.lessThan(new Duration(-1, -1.0), new Duration(-1, 0.0)));
        // -86400 s is less than -86399 s.
        assertTrue(Duration.lessThan(new Duration(-1, 0.0), Duration.fromSeconds(-86399.0)));
        // -86400 s normalises to exactly -1 day, so the two are equal.
        assertTrue(Duration.lessThanOrEqual(Duration.fromSeconds(-86400.0), new Duration(-1, 0.0)));
        assertFalse(Duration.lessThanOrEqual(Duration.fromSeconds(1.0), flipped));
        // Negative zero compares equal to zero.
        assertEquals(0, Duration.fromSeconds(-0.0).compareTo(zero));

        Duration shifted = flipped.addSeconds(43200.0);
        // -1 day -43200 s plus 43200 s leaves exactly -1 day.
        assertEquals(Duration.fromDays(-1.0), shifted);
    }
}
