package io.onthe.media.sdk;

/**
 * Switches and state of the IoSdk shared by its classes.
 */
class Settings {

    /** Logger writes its debug output only when this is set. */
    static boolean debugMode = false;

    /** Last result of Networkreceiver's reachability check. */
    static boolean isInternetConnected = false;
}
