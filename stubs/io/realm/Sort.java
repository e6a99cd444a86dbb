package io.realm;

/**
 * Stand-in for the Realm database library (io.realm), which cannot load on the JVM: the order of
 * a sort.
 */
public enum Sort {
    ASCENDING,
    DESCENDING
}
