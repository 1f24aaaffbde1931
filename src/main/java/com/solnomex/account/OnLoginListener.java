/*
 * Callback for a login result: JSON data on success, an int code on failure.
 */
package com.solnomex.account;

import org.json.JSONObject;

public interface OnLoginListener {
    void onSuccess(JSONObject data);

    void onFailure(int code);
}
