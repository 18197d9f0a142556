/*
 * Declares three no-argument hooks, named for the outcomes of a permission check.
 */
package com.calrarex.amie.permissions;

public interface PermissionCheckCallback {
    void onAvailable();
    void doRequestPermission();
    void doOpenSettings();
}
