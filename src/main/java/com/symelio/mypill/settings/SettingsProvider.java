/*
 * Serves settings through a content provider backed by one UserSettings object that is loaded from
 * and saved to a JSON file in app storage. The first onCreate in a process loads defaults from a
 * raw JSON resource into a static map. Every onCreate then loads the user file and refreshes its
 * app, device and local sections. Queries on the config and app paths read the settings or app map
 * and fall back to the defaults for absent keys. Updates store values and save the file after each
 * key, and the backup and restore paths, reached through update, copy the whole object to a backup
 * file and load it back.
 */
package com.symelio.mypill.settings;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.symelio.commons.LocalVariableSettings;
import com.symelio.commons.app.Utils;
import com.symelio.commons.app.login.LoginLocalVariable;
import com.symelio.mypill.R;
import com.symelio.mypill.dao.UserSettings;
import com.symelio.mypill.logic.ServiceManager;
import com.bravomex.Bravomex;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsProvider extends ContentProvider {

    static final String AUTHORITY = "com.symelio.mypill.settings.SettingsProvider";

    static final String CONFIG_BASE_PATH = "config";

    static final String APP_BASE_PATH = "app";

    /**
     * Only update acts on the backup and restore paths; query returns null and delete removes
     * nothing for them.
     */
    static final String BACKUP_BASE_PATH = "backup";

    static final String RESTORE_BASE_PATH = "restore";

    /**
     * Written by a backup update and deleted after a successful restore.
     */
    public static final String BACKUP_FILENAME = "settings-backup.json";
    
    public static final String SETTINGS_FILENAME = "settings.json";

    public static final String CONFIG_CONTENT_URL = "content://" + AUTHORITY
            + '/' + CONFIG_BASE_PATH;

    public static final String APP_CONTENT_URL = "content://" + AUTHORITY
            + '/' + APP_BASE_PATH;

    public static final String BACKUP_CONTENT_URL = "content://" + AUTHORITY
            + '/' + BACKUP_BASE_PATH;

    public static final String RESTORE_CONTENT_URL = "content://" + AUTHORITY
            + '/' + RESTORE_BASE_PATH;

    public static final Uri CONFIG_CONTENT_URI = Uri.parse(CONFIG_CONTENT_URL);

    public static final Uri APP_CONTENT_URI = Uri.parse(APP_CONTENT_URL);

    public static final Uri BACKUP_CONTENT_URI = Uri.parse(BACKUP_CONTENT_URL);

    public static final Uri RESTORE_CONTENT_URI = Uri.parse(RESTORE_CONTENT_URL);

    /**
     * Column order is name then value, which is why SettingsAttribute reads index 1.
     */
    public static final String COLUMN_NAME = "name";

    public static final String COLUMN_VALUE = "value";

    private static final int MATCH_CONFIG = 10;

    private static final int MATCH_APP = 20;

    private static final int MATCH_BACKUP = 30;

    private static final int MATCH_RESTORE = 40;

    private static final UriMatcher sURIMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);

    static {
        sURIMatcher.addURI(AUTHORITY, CONFIG_BASE_PATH, MATCH_CONFIG);
        sURIMatcher.addURI(AUTHORITY, APP_BASE_PATH, MATCH_APP);
        sURIMatcher.addURI(AUTHORITY, BACKUP_BASE_PATH, MATCH_BACKUP);
        sURIMatcher.addURI(AUTHORITY, RESTORE_BASE_PATH, MATCH_RESTORE);
    }

    /**
     * Static, so every provider instance in the process shares one copy; get consults it for keys
     * absent from the user maps.
     */
    private static Map<String, Object> settingsDefaults = null;

    /**
     * Guards the one-time defaults load and every map read or write made through get and set.
     */
    private static final Object lock = new Object();

    /**
     * Replaced as a whole by loadUserSettings, including on restore, so references to its maps go
     * stale after a restore.
     */
    private UserSettings userSettings;

    @Override
    public boolean onCreate() {
        // The null check under the static lock limits defaults loading and service start to the
        // first provider created; if parsing fails before the map is assigned, the next onCreate
        // tries again.
        synchronized (lock) {
            if (settingsDefaults == null) {
                // Resolve the default setting values
                loadSystemSettings();
                ServiceManager.getInstance().initServices(getContext());
            }
        }
        // Load user chosen settings if available
        loadUserSettings(false);
        return false;
    }

    private synchronized void loadSystemSettings() {
        try {
            InputStream is = getContext().getResources().openRawResource(R.raw.settingsdefaults);
            String json = Utils.slurp(is, 2048);
            JSONObject obj = new JSONObject(json);
            // Only the "user" object becomes defaults, looked up by the same keys
            // SettingsAttribute projects.
            JSONObject sUser = obj.getJSONObject("user");
            // Store the default settings
            settingsDefaults = new HashMap<String, Object>();
            settingsDefaults.putAll(com.symelio.mypill.utils.Utils.jsonObjectToMap(sUser));
        } catch (JSONException e) {
            Log.e(com.symelio.mypill.utils.Utils.getLogTag(this), "Notification Info", e);
        }
    }

    private synchronized boolean loadUserSettings(boolean restore) {
        // With restore false, a missing file means first use and yields empty settings; with
        // restore true, a missing backup returns false and leaves the current settings untouched.
        UserSettings s = (UserSettings) Utils.loadJsonFromFile(getContext(), restore ? BACKUP_FILENAME : SETTINGS_FILENAME, UserSettings.class);
        if (s == null) {
            if (restore) {
                return false;
            }
            // This is first usage, first creation of settings
            s = new UserSettings();
        }
        userSettings = s;

        // Refresh extra information
        updateExtraData();

        // Saving to the main file before deleting the backup makes the restore persist across the
        // next load and apply only once.
        if (restore) {
            // Persist the restored settings and discard the backup file
            saveUserSettings(false);
            getContext().deleteFile(BACKUP_FILENAME);
        }

        return true;
    }

    private synchronized void saveUserSettings(boolean backup) {
        Utils.saveObjectToJsonFile(getContext(), backup ? BACKUP_FILENAME : SETTINGS_FILENAME,
                userSettings);
    }

    /**
     * Three separate try blocks let a failure in one section leave the others filled, though an
     * exception skips the rest of its own section. The local map is rebuilt from scratch, so
     * entries read from the file are dropped and only exported variables with non-null values
     * remain.
     */
    private void updateExtraData() {
        Context context = getContext();

        try {
            String packageName = context.getPackageName();
            // These app keys overwrite whatever the file held on each load and are readable
            // through APP_CONTENT_URI.
            userSettings.app.put("package", packageName);
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(packageName, 0);
            userSettings.app.put("versionName", packageInfo.versionName);
            userSettings.app.put("versionCode", packageInfo.versionCode);
            userSettings.app.put("firstInstallTime",
                    packageInfo.firstInstallTime);
            userSettings.app.put("lastUpdateTime", packageInfo.lastUpdateTime);
            userSettings.app.put("sharedUserId", packageInfo.sharedUserId);
            userSettings.app.put("daysUsed",
                    Bravomex.getInstance().getDaysUsed(context));
            userSettings.app.put("loginEmail", LocalVariableSettings.getString(LoginLocalVariable.LoginEmail, context));
        } catch (Exception e) {
            Log.e(com.symelio.mypill.utils.Utils.getLogTag(this), "Unexpected error", e);
        }

        try {
            userSettings.device.put("buildId", Build.DISPLAY);
            userSettings.device.put("product", Build.PRODUCT);
            userSettings.device.put("device", Build.DEVICE);
            userSettings.device.put("board", Build.BOARD);
            userSettings.device.put("brand", Build.BRAND);
            userSettings.device.put("timezone", TimeZone.getDefault());
            userSettings.device.put("model", Bravomex.getInstance().getPlatform()
                    .getModel());
            userSettings.device.put("manufacturer", Bravomex.getInstance()
                    .getPlatform().getManufacturer());
            userSettings.device.put("sdk", Build.VERSION.SDK_INT);
            userSettings.device.put("resolution", Bravomex.getInstance()
                    .getPlatform().getResolution());
            userSettings.device.put("locale", Bravomex.getInstance()
                    .getPlatform().getLocale());
            userSettings.device.put("os",
                    Bravomex.getInstance().getPlatform().getOs());
            userSettings.device.put("did", Bravomex.getInstance().getPlatform()
                    .getAndroidDeviceId());
        } catch (Exception e) {
            Log.e(com.symelio.mypill.utils.Utils.getLogTag(this), "Unexpected error", e);
        }

        // Any other data we want to make available
        try {
            userSettings.local = new HashMap<String, Object>();
            for (LocalVariable variable : LocalVariable.values()) {
                if (variable.shouldExport()) {
                    Object value = LocalVariableSettings.getObject(variable, context);
                    if (value != null) {
                        // Only write out settings which have values
                        userSettings.local.put(variable.name(), value);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(com.symelio.mypill.utils.Utils.getLogTag(this), "Unexpected error", e);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // Selection, arguments and sort order are ignored. Each projected name becomes a row only
        // if it resolves to a non-null value. For example, projecting {"activeDays"} with nothing
        // stored returns the resource default if there is one, and otherwise an empty cursor that
        // SettingsAttribute reads as null.
        int match = sURIMatcher.match(uri);
        Map<String, Object> dataSource = null;
        switch (match) {
        case MATCH_CONFIG:
            dataSource = userSettings.settings;
            break;
        case MATCH_APP:
            dataSource = userSettings.app;
            break;
        }

        if (dataSource != null) {
            MatrixCursor cursor = new MatrixCursor(new String[] { COLUMN_NAME,
                    COLUMN_VALUE }, 1);
            for (String s : projection) {
                Object obj = get(dataSource, s);
                if (obj != null) {
                    cursor.addRow(new Object[] { s, obj });
                }
            }
            return cursor;
        } else {
            return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    /**
     * Every key in whereArgs is counted whether or not it was present, so deleting one absent key
     * still returns 1 and rewrites the file.
     */
    @Override
    public synchronized int delete(Uri uri, String where, String[] whereArgs) {
        int match = sURIMatcher.match(uri);
        int count = 0;
        switch (match) {
        case MATCH_CONFIG:
            for (String key : whereArgs) {
                userSettings.settings.remove(key);
                count++;
            }
            break;
        case MATCH_APP:
            for (String key : whereArgs) {
                userSettings.app.remove(key);
                count++;
            }
            break;
        }
        if (count > 0) {
            saveUserSettings(false);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        // For config and app, set saves the file once per key and the result is the number of
        // values. Backup copies the current settings to the backup file and returns 1. Restore
        // returns 1 only when a backup existed and was loaded. values is not read on those two
        // paths.
        int match = sURIMatcher.match(uri);
        int count = 0;
        Map<String, Object> dataSource = null;
        switch (match) {
        case MATCH_CONFIG:
            dataSource = userSettings.settings;
            break;
        case MATCH_APP:
            dataSource = userSettings.app;
            break;
        case MATCH_BACKUP:
            saveUserSettings(true);
            count++;
            break;
        case MATCH_RESTORE:
            if (loadUserSettings(true)) {
                count++;
            }
            break;
        }

        if (dataSource != null) {
            for (String key : values.keySet()) {
                set(dataSource, key, values.get(key));
            }
            count = values.size();
        }
        return count;
    }

    /**
     * Holds both the instance monitor and the static lock, so a put and its file save complete
     * before another get or set proceeds.
     */
    private synchronized void set(Map<String, Object> dataSource, String key,
            Object value) {
        synchronized (lock) {
            dataSource.put(key, value);
            saveUserSettings(false);
        }
    }

    /**
     * A key present in the map wins even when its value is null, and only absent keys fall back to
     * the defaults. For example, after "activeDays" is deleted, containsKey is false and the
     * resource default is returned.
     */
    private synchronized Object get(Map<String, Object> dataSource, String key) {
        synchronized (lock) {
            Object value = null;
            if (dataSource.containsKey(key)) {
                value = dataSource.get(key);
            } else {
                value = settingsDefaults.get(key);
            }

            return value;
        }
    }
}
