package com.google.firebase.iid;

import java.security.SecureRandom;
import java.util.UUID;

/**
 * Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid), whose tokens come from
 * Google's servers. This one makes the instance id and the push token on this machine, once per
 * process: the id is random, the token is the id, a colon and 64 random hex digits.
 */
public class FirebaseInstanceId {

    private static FirebaseInstanceId _instance;

    private final String _id;
    private String _token;

    private FirebaseInstanceId() {
        _id = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (_instance == null) {
            _instance = new FirebaseInstanceId();
        }
        return _instance;
    }

    public String getId() {
        return _id;
    }

    public synchronized String getToken() {
        if (_token == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            StringBuilder token = new StringBuilder(_id).append(':');
            for (byte b : bytes) {
                token.append(String.format("%02x", b));
            }
            _token = token.toString();
        }
        return _token;
    }
}
