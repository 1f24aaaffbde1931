/*
 * Stores string key-value pairs set by the game, and UMLUser.submitExtraData reads its role keys
 * from them.
 */
package com.melredor.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Role data the game submits through UMLUser.submitExtraData.
 */
public class MLUserExtraData {
    private Map<String, String> params = new HashMap<String, String>();

    public void setParam(String key, String value) {
        params.put(key, value);
    }

    /**
     * Returns null for a key that was never set.
     */
    public String getParam(String key) {
        return params.get(key);
    }
}
