// Stand-in for Firebase's FirebaseInstanceId (the push service): gives this install one token per
// sender id, the same token every time it is asked again.
package com.google.firebase.iid;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static final Map<String, String> TOKENS = new HashMap<String, String>();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken(String senderId, String scope) throws IOException {
        if (senderId == null || senderId.length() == 0) {
            throw new IOException("no sender id");
        }
        synchronized (TOKENS) {
            String token = TOKENS.get(senderId);
            if (token == null) {
                // Made locally, and scope is ignored; the real getToken fetches the token from the
                // service over the network.
                token = UUID.randomUUID().toString();
                TOKENS.put(senderId, token);
            }
            return token;
        }
    }
}
