// Stand-in for the LinkedIn mobile SDK's Scope: the permissions a sign-in asks for (not checked here).
package com.linkedin.platform.utils;

public class Scope {

    public static final LIPermission R_BASICPROFILE = new LIPermission("r_basicprofile");
    public static final LIPermission R_EMAILADDRESS = new LIPermission("r_emailaddress");

    /**
     * Permissions are dropped here, unlike the SDK.
     */
    public static Scope build(LIPermission... permissions) {
        return new Scope();
    }

    public static class LIPermission {
        private final String name;

        public LIPermission(String name) {
            this.name = name;
        }
    }
}
