// Stand-in for Realm (not loadable on the JVM): a query over the stored objects of one class,
// narrowed in place by each condition.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {
    private final Class<E> clazz;
    private final List<E> results = new ArrayList<>();

    /**
     * Matches are taken when the query is made; Realm evaluates at findFirst, so later writes
     * count too.
     */
    RealmQuery(Class<E> clazz, List<RealmObject> objects) {
        this.clazz = clazz;
        for (RealmObject object : objects) {
            if (clazz.isInstance(object)) {
                results.add(clazz.cast(object));
            }
        }
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        try {
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            for (int i = results.size() - 1; i >= 0; i--) {
                if (!Objects.equals(field.get(results.get(i)), value)) {
                    results.remove(i);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No field " + fieldName + " in " + clazz.getName(), e);
        }
        return this;
    }

    public E findFirst() {
        return results.isEmpty() ? null : results.get(0);
    }
}
