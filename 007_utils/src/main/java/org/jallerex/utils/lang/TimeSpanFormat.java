/*
 * Turns millisecond spans into coarse English text and gives the superclass an ascending table of
 * rounding steps. format uses the largest unit the span holds at least twice and truncates, so 90
 * minutes prints "90 minutes" while 125 minutes prints "2 hours". The table is built on first use
 * and then cached for all instances. The two index methods map a value to its position in that
 * table and back.
 */
package org.jallerex.utils.lang;

import java.util.ArrayList;

public class TimeSpanFormat extends HysteresisFormatter {
  private static final int SECOND_NODES[] = { 2, 3, 4, 5, 6, 8, 10, 12, 15, 18, 20, 25, 30, 45, 50, 55, 60, 70, 80, 90 };

  private static long[] nodes;
  private static final long SECOND = 1000;
  private static final long MINUTE = 60 * SECOND;
  private static final long HOUR = 60 * MINUTE;
  private static final long DAY = 24 * HOUR;
  private static final long WEEK = 7 * DAY;
  /**
   * Months are 30 days and years 360 days, so a year is exactly twelve months here.
   */
  private static final long MONTH = 30 * DAY;
  private static final long YEAR = 360 * DAY;

  public TimeSpanFormat(long value) {
    super(value);
  }

  public TimeSpanFormat() {
  }

  private static long[] getNodes() {
    if (nodes == null)
      nodes = getNodesImpl();
    return nodes;
  }

  /**
   * Clamped to 0, so any negative lookup result selects the first step, one second.
   */
  protected int getIndexForValue(long value) {
    return Math.max(0, CollectionUtils.getHighestLower(getNodes(), value));
  }

  protected long getValueForIndex(int index) {
    return getNodes()[index];
  }

  public String format(long time) {
    if (time >= 2 * YEAR)
      return (time / YEAR) + " years";
    if (time >= 2 * MONTH)
      return (time / MONTH) + " months";
    if (time >= 2 * WEEK)
      return (time / WEEK) + " weeks";
    if (time >= 2 * DAY)
      return (time / DAY) + " days";
    if (time >= 2 * HOUR)
      return (time / HOUR) + " hours";
    if (time >= 2 * MINUTE)
      return (time / MINUTE) + " minutes";
    if (time >= 2 * SECOND)
      return (time / SECOND) + " seconds";
    if (time >= SECOND)
      return "1 second";
    else
      return "0 seconds";
  }

  /**
   * Each range ends just below the next range's first step (90 s, 90 min, 47 h, 59 days, 23
   * months), which keeps the table strictly ascending.
   */
  private static long[] getNodesImpl() {
    ArrayList<Long> nodesVec = new ArrayList<Long>();
    nodesVec.add(SECOND);
    for (int i : SECOND_NODES)
      nodesVec.add(i * SECOND);
    for (int i : SECOND_NODES)
      nodesVec.add(i * MINUTE);
    for (int i = 2; i < 48; i++)
      nodesVec.add(i * HOUR);
    for (int i = 2; i < 60; i++)
      nodesVec.add(i * DAY);
    for (int i = 2; i < 24; i++)
      nodesVec.add(i * MONTH);
    for (int i = 2; i < 50; i++)
      nodesVec.add(i * YEAR);
    return ArrayUtils.toLongArray(nodesVec);
  }

  public static void main(String[] args) {
    TimeSpanFormat exp = new TimeSpanFormat(52 * MINUTE);
    System.out.println(exp.format());
    exp.setValue(49 * MINUTE);
    System.out.println(exp.format());
    exp.setValue(52 * MINUTE);
    System.out.println(exp.format());
  }
}
