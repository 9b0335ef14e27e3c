package io.realm;

/**
 * Stand-in for the Realm library (io.realm.RealmConfiguration): names the store. Two
 * configurations with the same name open the same in-memory store of the app's files folder.
 */
public class RealmConfiguration {
    public static final String DEFAULT_REALM_NAME = "default.realm";

    private final String name;

    private RealmConfiguration(Builder builder) {
        name = builder.name;
    }

    public String getRealmFileName() {
        return name;
    }

    public static class Builder {
        private String name = DEFAULT_REALM_NAME;

        public Builder() {
            Realm.checkInitialized();
        }

        public Builder name(String filename) {
            this.name = filename;
            return this;
        }

        /** The in-memory store keeps no schema, so the version only has to be accepted. */
        public Builder schemaVersion(long schemaVersion) {
            return this;
        }

        /** The in-memory store has no schema on disk, so no migration is ever needed. */
        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
