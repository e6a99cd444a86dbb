package io.realm;

/**
 * Stand-in for the Realm database library (io.realm), which cannot load on the JVM: names a
 * store (a file of that name in the app's files folder) and its schema version.
 */
public class RealmConfiguration {

    final String name;
    final long schemaVersion;
    final boolean deleteIfMigrationNeeded;

    private RealmConfiguration(Builder builder) {
        name = builder.name;
        schemaVersion = builder.schemaVersion;
        deleteIfMigrationNeeded = builder.deleteIfMigrationNeeded;
    }

    public static class Builder {
        private String name = "default.realm";
        private long schemaVersion = 0;
        private boolean deleteIfMigrationNeeded;

        /**
         * A stored file with another schema version is then dropped instead of refused.
         */
        public Builder deleteRealmIfMigrationNeeded() {
            deleteIfMigrationNeeded = true;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
