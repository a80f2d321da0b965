// Stand-in for Realm (not loadable on the JVM): an in-memory store of the default configuration's
// objects, with transactions that run at once.
package io.realm;

import android.content.Context;

public class Realm {
    private static RealmConfiguration defaultConfiguration;
    private final RealmConfiguration configuration;

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
    }

    public interface Transaction {
        void execute(Realm realm);
    }

    public static void init(Context context) {
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("No default RealmConfiguration was set");
        }
        return new Realm(defaultConfiguration);
    }

    public void executeTransaction(Transaction transaction) {
        synchronized (configuration) {
            // Changes made before an exception stay here; Realm cancels the transaction and undoes
            // them.
            transaction.execute(this);
        }
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        // No write transaction is checked here; Realm throws when createObject runs outside one.
        if (!configuration.schema.contains(clazz)) {
            throw new IllegalArgumentException(clazz.getName() + " is not part of the schema");
        }
        try {
            E object = clazz.getDeclaredConstructor().newInstance();
            synchronized (configuration) {
                configuration.objects.add(object);
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        synchronized (configuration) {
            return new RealmQuery<>(clazz, configuration.objects);
        }
    }

    public void close() {
    }
}
