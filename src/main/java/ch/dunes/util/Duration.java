/*
 * Holds a signed length of time as a long count of milliseconds and converts to and from coarser
 * units by multiplying or dividing by each unit's millisecond factor. add and remove change the
 * instance in place, clone returns a fresh object with the same count, and toString hands the
 * count to TimeHelper for formatting.
 */
package ch.dunes.util;

import java.io.Serializable;

/**
 * This class is a duration in milliseconds 
 */
public class Duration implements Serializable, Cloneable {
  public static final long serialVersionUID = 1L;
  
  /**
   * The enumeration of available duration unit
   */
  public enum DurationUnit {
    /**
     * Factors are products of int literals, computed in int before being stored in the long field;
     * WEEK is 604800000, which is still under the int limit.
     */
    MILLISECOND(1),
    SECOND(1000),
    MINUTE(1000 * 60),
    HOUR(1000 * 60 * 60),
    DAY(1000 * 60 * 60 * 24),
    WEEK(1000 * 60 * 60 * 24 * 7);
    
    public long unit;
    
    DurationUnit(long v) {
      unit = v;
    }
  };
  
  // The duration in millisecond
  private long value = 0;
  
  // constructor
  public Duration() {
    this(0);
  }
  
  public Duration(long value) {
    setValue(value);
  }
  
  public Long getValue() {
    return new Long(value);
  }
  
  public long longValue() {
    return value;
  }
  
  public void setValue(long value) {
    this.value = value;
  }
  
  /**
   * Get the duration in given unit
   * 
   * @param unit the desired unit
   * @return the duration in given unit as double (can have a small difference)
   */
  public double getDurationIn(DurationUnit unit) {
    // Plain floating division, so 90000 ms asked for in MINUTE gives 1.5.
    return (double)value / unit.unit;
  }
  
  /**
   * Set the duration in given unit
   * 
   * @param duration the duration
   * @param unit the unit of duration
   */
  public void setDurationIn(long duration, DurationUnit unit) {
    // The product is not range-checked and wraps around if it exceeds the long range.
    setValue(duration * unit.unit);
  }
  
  /**
   * add value to the current duration.
   * 
   * @param duration the duration to add
   * @param unit the unit of durations
   */
  public void add(long duration, DurationUnit unit) {
    value += duration * unit.unit;
  }
  
  /**
   * add duration to current one.
   * 
   * @param duration the duration to add
   */
  public void add(Duration duration) {
    // A null argument throws NullPointerException when longValue is read.
    value += duration.longValue();
  }
  
  /**
   * remove duration from current one.
   * 
   * @param duration the duration to remove
   * @param unit the unit of durations
   */
  public void remove(long duration, DurationUnit unit) {
    value -= duration * unit.unit;
  }
  
  /**
   * remove duration from current one.
   * 
   * @param duration the duration to remove
   */
  public void remove(Duration duration) {
    value -= duration.longValue();
  }
  
  
  @Override
  protected Object clone() throws CloneNotSupportedException {
    return new Duration(this.value);
  }

  @Override
  public String toString() {
    return "Duration[" + TimeHelper.formatDuration(value, true, false) + "]";
  }
}
