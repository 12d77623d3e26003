// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId: the real one needs a Firebase
// project and the network. Here the token is a random UUID made once per process and kept in a static.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }
}
