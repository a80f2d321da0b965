// Stand-in for Realm (not loadable on the JVM): the base class of stored model objects.
package io.realm;

public abstract class RealmObject {
}
