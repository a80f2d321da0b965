// Stand-in for Realm (not loadable on the JVM): a configuration names the model classes of its
// modules and holds their objects in memory for the life of the process.
package io.realm;

import io.realm.annotations.RealmModule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RealmConfiguration {
    final Set<Class<?>> schema = new HashSet<>();
    final List<RealmObject> objects = new ArrayList<>();

    private RealmConfiguration(Builder builder) {
        for (Object module : builder.modules) {
            for (Class<?> modelClass : module.getClass().getAnnotation(RealmModule.class).classes()) {
                schema.add(modelClass);
            }
        }
    }

    public static class Builder {
        private Object[] modules = {};

        public Builder modules(Object... modules) {
            this.modules = modules;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            // Ignored here; Realm keeps the version and compares it with the file's on opening.
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
