package com.efs.sdk.net.gzip;

/**
 * Rethrows a throwable as its own type when it is an instance of the given class.
 */
final class ThrowableUtil {
    private ThrowableUtil() {
    }

    static <X extends Throwable> void propagateIfInstanceOf(Throwable throwable, Class<X> type) throws X {
        if (type.isInstance(throwable)) {
            throw type.cast(throwable);
        }
    }
}
