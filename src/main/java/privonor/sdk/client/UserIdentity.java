/*
 * Immutable bundle of the ids that identify one SDK user, whose advertising id can also be read as
 * a SHA-256 hex hash.
 */
package privonor.sdk.client;

import io.privonor.protection.DeviceUtils;

import java.security.GeneralSecurityException;

/**
 * The ids one user of the SDK is known by: the stored uuid, the app's user id, the advertising
 * id, the client key and the client (package name).
 */
public class UserIdentity {
    public final String uuid;
    public final String externalUserId;
    public final String advertisingId;
    public final String clientUserId;
    public final String client;

    public UserIdentity(String uuid, String externalUserId, String advertisingId, String clientUserId, String client) {
        this.uuid = uuid;
        this.externalUserId = externalUserId;
        this.advertisingId = advertisingId;
        this.clientUserId = clientUserId;
        this.client = client;
    }

    public String getUuid() {
        return uuid;
    }

    public String getExternalUserId() {
        return externalUserId;
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    /**
     * Hex SHA-256 of the advertising id, or null without one.
     */
    public String getAdvertisingIdHashed() {
        if (advertisingId == null) {
            return null;
        }
        // The checked GeneralSecurityException is wrapped in an unchecked IllegalStateException.
        // Callers need no try block, but an uncaught failure surfaces as a crash.
        try {
            return DeviceUtils.sha256Hex(advertisingId);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getClientUserId() {
        return clientUserId;
    }

    public String getClient() {
        return client;
    }
}
