/*
 * Subclass whose only behaviour is passing 10 to the SizeLimitedStore constructor.
 */
package com.google.android.gms.internal.base;

import unnamed.SizeLimitedStore;

public final class zam extends SizeLimitedStore {
    public zam() {
        super(10);
    }
}
