/*
 * Login result object. The no-argument form marks a failure and leaves the id and token null. The
 * two-argument form marks a success and carries both values.
 */
package com.melredor.sdk.verify;

/**
 * The login result handed to MelreDorListener.onAuthResult.
 */
public class MelreDorToken {
    private boolean suc;
    private String userID;
    private String token;

    public MelreDorToken() {
        this.suc = false;
    }

    public MelreDorToken(String userID, String token) {
        this.suc = true;
        this.userID = userID;
        this.token = token;
    }

    public boolean isSuc() {
        return suc;
    }

    public String getUserID() {
        return userID;
    }

    public String getToken() {
        return token;
    }
}
