/*
 * getIdentifier searches the context's own package by type, such as id, and name, and gives 0 when
 * nothing matches.
 */
package com.caldavel.gmsupersdk.util;

import android.content.Context;

/**
 * Looks resources up by name, so that the SDK works whatever R the host app is built with.
 */
public class MResource {

    public static int getIdByName(Context context, String className, String name) {
        return context.getResources().getIdentifier(name, className, context.getPackageName());
    }
}
