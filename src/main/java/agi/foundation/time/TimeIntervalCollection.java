package agi.foundation.time;

/**
 * A collection of time intervals, which availability queries take and return.
 */
public final class TimeIntervalCollection
{
}
