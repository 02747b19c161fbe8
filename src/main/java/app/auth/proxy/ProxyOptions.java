package app.auth.proxy;

import android.os.Bundle;

import common.ObjectUtils;

public final class ProxyOptions implements com.google.android.gms.common.api.a_2.d_2
{
    /**
     * Shared instance that holds an empty bundle.
     */
    public static final ProxyOptions EMPTY_OPTIONS = new ProxyOptions(new Bundle(), null);
    private final Bundle bundle;

    /**
     * Returns a copy so that callers cannot change the stored bundle through the result.
     */
    public final Bundle toBundle() {
        return new Bundle(this.bundle);
    }

    /**
     * Equality and the hash code depend only on the bundle.
     */
    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ProxyOptions)) {
            return false;
        }
        ProxyOptions other = (ProxyOptions) obj;
        return ObjectUtils.equal(this.bundle, other.bundle);
    }

    @Override
    public final int hashCode() {
        return ObjectUtils.hash(this.bundle);
    }

    /**
     * The bundle is stored as given, not copied. The access argument is unused.
     */
    ProxyOptions(Bundle bundle, ProxyOptionsAccess access) {
        this.bundle = bundle;
    }
}
