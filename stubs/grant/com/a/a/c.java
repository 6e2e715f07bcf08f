/*
 * Stands in for the Grant permission library's PermissionsResultAction (com.anthonycr.grant),
 * called under its shrunk name: a() = onGranted(), a(String) = onDenied(String permission).
 */
package com.a.a;

public abstract class c {
    public abstract void a();

    public abstract void a(String permission);
}
