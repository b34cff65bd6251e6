package mx.com.fenteren.vallerealvisitante;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  /**
   * Permission name strings declared for this application package.
   */
  public static final class permission {
    /**
     * The full name carries the package prefix.
     */
    public static final String C2D_MESSAGE = "mx.com.fenteren.vallerealvisitante.permission.C2D_MESSAGE";
  }
}
