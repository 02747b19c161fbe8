/*
 * Wraps a Bundle as API options. toBundle hands out a copy, and equality and hash code both
 * delegate to the held Bundle.
 */
package app.auth.proxy;

import android.os.Bundle;

import com.google.android.gms.common.api.Api;

import java.util.Objects;

public final class ProxyOptions implements Api.ApiOptions.Optional
{
    /**
     * Shared default built on its own empty Bundle.
     */
    public static final ProxyOptions EMPTY_OPTIONS = new ProxyOptions(new Bundle());
    private final Bundle bundle;

    public final Bundle toBundle() {
        // Returns a new Bundle copied from the stored one, so changes made by the caller don't
        // reach this object.
        return new Bundle(this.bundle);
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ProxyOptions)) {
            return false;
        }
        ProxyOptions other = (ProxyOptions) obj;
        // Objects.equals also counts two null bundles as equal.
        return Objects.equals(this.bundle, other.bundle);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(this.bundle);
    }

    /**
     * Package-private, and stores the given Bundle as is, without copying it.
     */
    ProxyOptions(Bundle bundle) {
        this.bundle = bundle;
    }
}
