package com.brisalio.guggenheim;

public final class Manifest
{
    /**
     * Keep this value equal to the permission the app declares, or anything guarded by it will not
     * match.
     */
    public static final class permission
    {
        /** Permission Definitions
           * Make sure we're the ones who receive messages from GCM
          */
        public static final String C2D_MESSAGE = "com.brisalio.guggenheim.permission.C2D_MESSAGE";
    }
}
