package io.realm;

/**
 * Stand-in for the Realm database library (io.realm), which cannot load on the JVM: the base of
 * every stored row class. A subclass needs a no-arg constructor; its non-static, non-transient
 * fields are its columns.
 */
public abstract class RealmObject {
}
