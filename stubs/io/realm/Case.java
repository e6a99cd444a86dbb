package io.realm;

/**
 * Stand-in for the Realm database library (io.realm), which cannot load on the JVM: whether a
 * string condition minds the case of letters.
 */
public enum Case {
    SENSITIVE,
    INSENSITIVE
}
