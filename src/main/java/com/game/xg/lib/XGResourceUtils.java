package com.game.xg.lib;

import android.content.Context;

/**
 * Looks up resources by name in the context's own package; 0 when there is none.
 */
public class XGResourceUtils {

    public static int getDrawableId(Context context, String name) {
        return getId(context, name, "drawable");
    }

    public static int getStringId(Context context, String name) {
        return getId(context, name, "string");
    }

    private static int getId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
