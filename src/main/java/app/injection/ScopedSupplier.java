/*
 * A marker type that adds no methods to InstanceProvider.
 */
package app.injection;

import inject.InstanceProvider;

public interface ScopedSupplier extends InstanceProvider {
}
