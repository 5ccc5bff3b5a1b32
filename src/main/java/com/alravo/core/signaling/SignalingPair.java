/*
 * Holds an immutable pair of strings, a key and its value.
 */
package com.alravo.core.signaling;

public final class SignalingPair {
    public final String key;
    public final String value;

    public SignalingPair(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
