// Stands in for Firebase Instance ID's result (com.google.firebase:firebase-iid): the push token.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
