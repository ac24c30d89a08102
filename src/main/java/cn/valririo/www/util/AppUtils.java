package cn.valririo.www.util;

import android.content.Context;

public class AppUtils {
    /**
     * The package name, which names the flavour the app was built as.
     */
    public static String getPackageName(Context context) {
        // Flavour checks, such as the "tVBrand" test at login, match against this name.
        return context.getPackageName();
    }
}
