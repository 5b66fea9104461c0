/*
 * Holds the app's custom cloud-to-device messaging permission name.
 */
package org.altarix.quiniela;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "org.altarix.quiniela.permission.C2D_MESSAGE";
  }
}
