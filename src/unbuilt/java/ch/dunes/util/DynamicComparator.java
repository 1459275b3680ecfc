/*
 * Orders objects by the Comparable value that Reflector obtains from each object for the stored
 * expression, then hands both values to ObjectCompare.
 */
package ch.dunes.util;

import ch.dunes.reflection.Reflector;
import ch.dunes.reflection.ReflectorException;

import java.util.Comparator;

/**
 * A comparater that allows to compare objects (POJO) 
 * based on an expression to get the comparison object
 */
public class DynamicComparator implements Comparator {
  private String methodName;

  public DynamicComparator(String methodName) {
    this.methodName = methodName;
  }
  @Override
  public int compare(Object first, Object second) {
    Comparable firstValue = null;
    Comparable secondValue = null;
    try {
      if (first != null)
        firstValue = (Comparable) Reflector.invokeExpressionOnTarget(methodName, first);
      if (second != null)
        secondValue = (Comparable) Reflector.invokeExpressionOnTarget(methodName, second);
    }
    catch (ReflectorException e) {
      // On a reflection failure the trace is printed and that side compares as null, as does a
      // null input; a result that is not Comparable throws ClassCastException.
      e.printStackTrace();
    }
    return ObjectCompare.compare(firstValue, secondValue);
  }
}
