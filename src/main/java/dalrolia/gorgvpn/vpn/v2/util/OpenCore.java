/*
 * Lazily creates a shared instance whose constructor loads the native 2tun library, then exposes
 * native method c.
 */
package dalrolia.gorgvpn.vpn.v2.util;

import android.content.Context;

public class OpenCore {
    private static OpenCore instance;

    private OpenCore() {
        try {
            // Load errors are swallowed, so calling c later throws UnsatisfiedLinkError.
            System.loadLibrary("2tun");
        } catch (Throwable ignored) {
            // Ignore
        }
    }

    public static OpenCore getInstance() {
        if (instance == null) {
            instance = new OpenCore();
        }
        return instance;
    }

    public native byte[] c(byte[] data, long length, int type, Context context);
}
