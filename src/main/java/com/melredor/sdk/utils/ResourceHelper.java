package com.melredor.sdk.utils;

import android.content.Context;

public class ResourceHelper {

    /**
     * Looks up a resource of the context's package by a name written as "R.type.name".
     */
    public static int getIdentifier(Context context, String name) {
        String[] parts = name.split("\\.");
        return context.getResources().getIdentifier(parts[2], parts[1], context.getPackageName());
    }
}
