package com.fenreria.sdk;

/**
 * Permissions are bit flags: a page's level grants bits, a call requires bits.
 */
final class PermissionUtils {
    private PermissionUtils() {
    }

    /**
     * A permission of 0 needs nothing.
     */
    static boolean check(long permission) {
        return permission == 0;
    }

    /**
     * True when every required bit is granted.
     */
    static boolean check(long granted, long required) {
        // E.g. granted 0b110 with required 0b010 gives true; with required 0b011 it gives false.
        // Required 0 always passes.
        return (granted & required) == required;
    }
}
