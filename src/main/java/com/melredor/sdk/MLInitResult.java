package com.melredor.sdk;

/**
 * Result of MLSDK.init, handed to MelreDorListener.onInitResult.
 */
public class MLInitResult {
    public MLInitResult() {
    }
}
