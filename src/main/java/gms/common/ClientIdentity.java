/*
 * Immutable holder of a package name, app name, version number and enabled flag, read back only
 * through package-private getters.
 */
package gms.common;

public final class ClientIdentity {

    private final String packageName;
    private final String appName;
    private final int version;
    private final boolean enabled;

    /**
     * appEnabled is not stored; only the last boolean, enabled, backs isEnabled.
     */
    public ClientIdentity(String packageName, String appName, boolean appEnabled, int version, boolean enabled) {
        this.packageName = packageName;
        this.appName = appName;
        this.version = version;
        this.enabled = enabled;
    }

    final int getVersion() {
        return version;
    }

    final String getPackageName() {
        return packageName;
    }

    final String getAppName() {
        return appName;
    }

    final boolean isEnabled() {
        return enabled;
    }

}
