/*
 * Holds the app-scoped push receive permission name as a constant.
 */
package com.garronix.school;

public final class Manifest {
  public static final class permission {
    public static final String MIPUSH_RECEIVE = "com.garronix.school.permission.MIPUSH_RECEIVE";
  }
}
