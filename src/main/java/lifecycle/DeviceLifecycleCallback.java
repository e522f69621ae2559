/*
 * Narrows LifecycleCallback to a separate type; it adds no methods.
 */
package lifecycle;

import callbacks.LifecycleCallback;

public interface DeviceLifecycleCallback extends LifecycleCallback {
}
