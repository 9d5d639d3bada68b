/*
 * Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId (no Firebase project or
 * Play services here): the device's push token is made locally, once per process, as a random
 * id.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
        }
        return token;
    }
}
