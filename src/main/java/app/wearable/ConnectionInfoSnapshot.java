/*
 * Captures a ConnectionInfo's name and capability set once at construction and serves them from
 * its getters, which never go back to the source object.
 */
package app.wearable;

import java.util.Set;

import wearableapi.Capability;
import wearableapi.ConnectionInfo;

public final class ConnectionInfoSnapshot implements ConnectionInfo {
    private final Set<Capability> capabilities;
    private final String name;

    public ConnectionInfoSnapshot(ConnectionInfo info) {
        String name = info.getName();
        // The Set instance returned here is kept as is, and nothing in this class copies it.
        Set<Capability> capabilities = info.getCapabilities();
        this.name = name;
        this.capabilities = capabilities;
    }

    @Override // wearableapi.ConnectionInfo
    public final Set<Capability> getCapabilities() {
        return this.capabilities;
    }

    @Override // wearableapi.ConnectionInfo
    public final String getName() {
        return this.name;
    }
}
