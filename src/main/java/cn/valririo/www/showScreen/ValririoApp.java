package cn.valririo.www.showScreen;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The application object: reachable from static code, and the keeper of the app's settings in one
 * SharedPreferences file.
 */
public class ValririoApp extends Application {
    private static final String SP_NAME = "valririo_sp";

    /**
     * Set in onCreate and null before then. Static helpers that reach it, such as ApiHelper and
     * SystemUtil, must not run earlier.
     */
    public static ValririoApp instance;

    public static ValririoApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    private SharedPreferences getSp() {
        // Every setting shares this one file, so keys must not clash.
        return getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns the saved value, or null when the key was never saved or was saved as null.
     */
    public String readSp(String key) {
        return getSp().getString(key, null);
    }

    /**
     * Written at once (commit), because logout ends the process right after it saves.
     */
    public void saveToSp(String key, String value) {
        // A null value removes the key, which readSp then reports as null.
        getSp().edit().putString(key, value).commit();
    }
}
