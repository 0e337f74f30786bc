/*
 * Holds permission name strings as compile-time constants, each prefixed with this package's name.
 */
package net.tordevan.warlords;

public final class Manifest
{
  /**
   * Groups the permission constants under one nested name.
   */
  public static final class permission
  {
    public static final String RECEIVE_ADM_MESSAGE = "net.tordevan.warlords.permission.RECEIVE_ADM_MESSAGE";
    public static final String C2D_MESSAGE = "net.tordevan.warlords.permission.C2D_MESSAGE";
  }
}
