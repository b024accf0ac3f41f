/*
 * Caches what a wrapped InstanceProvider returns. The first get() calls the factory once under the
 * object's lock, stores the result in instance and drops the factory. Later calls return the
 * stored value and skip the lock. asLazy and asScoped return their argument unchanged when it
 * already has the wanted type, and wrap it otherwise.
 */
package app.injection;

import inject.InstanceProvider;
import lazy.LazyValue;

public final class ScopedProvider implements InstanceProvider, LazyValue {

    /**
     * A private identity sentinel, so a null returned by the factory still counts as cached.
     */
    public static final Object UNINITIALIZED = new Object();

    // Maybe NULL: unscoped provider is released when scoped
    public volatile InstanceProvider factory;

    // Holds UNINITIALIZED until the factory has been called
    public volatile Object instance = UNINITIALIZED;

    public ScopedProvider(InstanceProvider factory) {
        this.factory = factory;
    }

    public static LazyValue asLazy(InstanceProvider factory) {
        if (factory instanceof LazyValue) return (LazyValue) factory;
        return new ScopedProvider((InstanceProvider) Checks.requireNonNull(factory));
    }

    public static InstanceProvider asScoped(InstanceProvider factory) {
        Checks.requireNonNull(factory);

        // it's already memoized
        if (factory instanceof ScopedProvider) {
            return factory;
        }

        return new ScopedProvider(factory);
    }

    /**
     * The lock is reentrant, so factory.get() can call back into get() on the same thread and
     * store a value first. A different second result then throws here.
     */
    private static Object checkResult(Object currentInstance, Object newInstance) {
        if (currentInstance != UNINITIALIZED && currentInstance != newInstance) {
            throw new IllegalStateException("Scoped provider was invoked recursively returning different results: " + currentInstance + " & " + newInstance + ". This is likely due to a circular dependency.");
        }
        return newInstance;
    }

    @Override
    public Object get() {
        // double-check idiom
        if (instance == UNINITIALIZED) {
            synchronized (this) {
                if (instance == UNINITIALIZED) {
                    Object result = factory.get();
                    instance = checkResult(instance, result);
                    // The factory is cleared only after a result is stored, so later calls never
                    // need it and it can be garbage collected.
                    factory = null;
                }
            }
        }
        return instance;
    }

}
