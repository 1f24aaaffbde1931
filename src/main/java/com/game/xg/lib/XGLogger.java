/*
 * Holds the log tag shared by the notify and download code.
 */
package com.game.xg.lib;

public class XGLogger {
    public static final String Tag = "XGLogger";
}
