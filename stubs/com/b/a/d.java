package com.b.a;

/**
 * Stand-in for the runtime-permission helper's answer: a() when all are granted, a(permission)
 * with the first one denied.
 */
public interface d {
    void a();

    void a(String deniedPermission);
}
