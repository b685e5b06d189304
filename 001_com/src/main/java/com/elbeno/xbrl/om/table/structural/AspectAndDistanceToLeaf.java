/*
 * Holds an aspect together with an int distance, which can be changed after construction.
 */
package com.elbeno.xbrl.om.table.structural;

public class AspectAndDistanceToLeaf {
  private Aspect<?> aspect;
  private int distance;
  public AspectAndDistanceToLeaf(Aspect<?> aspect, int distance) {
    this.aspect = aspect;
    this.distance = distance;
  }
  public Aspect<?> getAspect() {
    return aspect;
  }
  public int getDistance() {
    return distance;
  }
  public void setDistance(int distance) {
    this.distance = distance;
  }
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("distance=").append(distance).append(" ").append(aspect);
    return sb.toString();
  }
  /**
   * Clears the aspect and drops the reference, so a second call does nothing.
   */
  public void clear() {
    if (aspect !=null) {
      aspect.clear();
      aspect = null;
    }
  }
}
