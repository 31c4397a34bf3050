/*
 * Holds the app's custom permission name as a string constant.
 */
package com.galmelia.ninjacompass;

@SuppressWarnings("unused")
public final class Manifest {
   public static final class permission {
      public static final String C2D_MESSAGE = "com.galmelia.ninjacompass.permission.C2D_MESSAGE";
   }
}
