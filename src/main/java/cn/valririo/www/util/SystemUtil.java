/*
 * Gives device facts for requests and logs: a device id, the version name and a local IPv4
 * address. getLocalDeviceUid and getVerCode read ValririoApp.getInstance(), so they work only
 * after the application object is created.
 */
package cn.valririo.www.util;

import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.UUID;

import cn.valririo.www.debug.D;
import cn.valririo.www.showScreen.ValririoApp;

public class SystemUtil {
    /**
     * The device's ANDROID_ID; where the system gives none, an id made once and saved.
     */
    public static String getLocalDeviceUid() {
        ValririoApp app = ValririoApp.getInstance();
        String uid = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The saved fallback keeps one id across runs on a device without ANDROID_ID; clearing the
        // app's data loses it, and a new one is made.
        if (TextUtils.isEmpty(uid)) {
            uid = app.readSp("device_uid");
            if (TextUtils.isEmpty(uid)) {
                // Removing the dashes leaves 32 hex characters.
                uid = UUID.randomUUID().toString().replace("-", "");
                app.saveToSp("device_uid", uid);
            }
        }
        return uid;
    }

    /**
     * The app's version name.
     */
    public static String getVerCode() {
        ValririoApp app = ValririoApp.getInstance();
        try {
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            D.out(e);
            // On failure the caller gets an empty string, not null.
            return "";
        }
    }

    /**
     * The first IPv4 address of this device that is not loopback; empty when it has none.
     */
    public static String getLocalIP() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // Interfaces and addresses are tried in the order the system lists them, so on
                    // a device with several links the result follows that order.
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            // A failure to list interfaces is logged and falls through to the empty result.
            D.out(e);
        }
        return "";
    }
}
