package io.privonor.protection;

import org.json.JSONArray;

/**
 * Extra output of DeviceUtils.solveChallenge, sent with the solved challenge.
 */
public class RegisterTokenExtra {
    /**
     * Names of the local sockets seen on the device.
     */
    public JSONArray udsNames;
}
