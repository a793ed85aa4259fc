package com.zennora.data.open;

/**
 * Which permissions the SDK treats as denied where the system cannot say (before Android 6, or
 * for apps targeting an older SDK): all of them in high-privacy mode, the phone state in overseas
 * builds.
 */
final class PermissionPolicy {

    static boolean restrictsAllPermissions() {
        return SdkConfig.highPrivacy;
    }

    static boolean restrictsPhoneState() {
        return SdkConfig.overSea;
    }

    static boolean restrictsLegacyTargets() {
        return SdkConfig.highPrivacy;
    }
}
