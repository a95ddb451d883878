/*
 * Gathers device, locale, app and display facts from Android services for the SDK's reports, and
 * owns the persistent device id. The constructor first moves an id left in older shared
 * preferences into the local variables. getBravomexUDID then resolves the id once, saves it when
 * it is newly made and caches it for the object's lifetime. isDeviceRooted combines a build-tag
 * check, a file check and a shell lookup run through the inner ExecShell.
 */
package com.bravomex;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.symelio.commons.LocalVariableSettings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/////////////////////////////////////////////////////////////////////////////////////////////////
// Platform
/////////////////////////////////////////////////////////////////////////////////////////////////


public class Platform {
    private static final String TAG = Platform.class.getSimpleName();

    public Platform(Context context) {
        this.context = context;
        // The migration runs here so an id kept in the old preferences is moved before
        // getBravomexUDID first reads the local variables.
        migrateStoredData();
    }

    // Moves a device id kept in the old shared preferences into the local variables
    private void migrateStoredData() {
        try {
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("BravomexSDKUUID", Context.MODE_PRIVATE);
            String udid = prefs.getString("udid", null);
            if (udid != null) {
                LocalVariableSettings.setString(LocalVariable.BravomexDeviceId, context, udid);
                prefs.edit().remove("udid").apply();
            }
        } catch (Exception e) {
            Log.d(Utils.getLogTag(this), "Unexpected error while migrating Bravomex data", e);
        }
    }

    /**
     * The lock makes concurrent first calls resolve and save a single id; later calls return the
     * cached field.
     */
    public String getBravomexUDID() {
        synchronized (this) {
            if (bravomexUDID == null) {
                String udid = LocalVariableSettings.getString(LocalVariable.BravomexDeviceId, context);
                boolean shouldSave = false;
                // The id comes from storage first, then from the telephony device id, then from a
                // random UUID. For example, with nothing stored and no phone permission,
                // getAndroidDeviceId logs and returns null, and a 32-character UUID without dashes
                // is used.
                if (udid == null || udid.length() == 0) {
                    udid = getAndroidDeviceId();
                    shouldSave = true;
                }

                if (udid == null || udid.length() == 0) {
                    try {
                        udid = UUID.randomUUID().toString().replace("-", "");
                    } catch (Exception e) {
                        udid = UUID.randomUUID().toString();
                    }
                    shouldSave = true;
                }

                // Only a newly made id is written, so an id read from storage is not written back.
                if (shouldSave) {
                    LocalVariableSettings.setString(LocalVariable.BravomexDeviceId, context, udid);
                }

                this.bravomexUDID = udid;
            }
        }
        return bravomexUDID;
    }

    public float getDensity() {
        return context.getResources().getDisplayMetrics().density;
    }

    public String getResolution() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        float density = context.getResources().getDisplayMetrics().density;
        float dpHeight = metrics.heightPixels / density;
        float dpWidth = metrics.widthPixels / density;

        // The dp sizes and the density are truncated to int. For example, 1080 by 1920 pixels at
        // density 2.625 gives "1080px x 1920px (411dp x 731dp) x2".
        return String.format(Locale.US, "%dpx x %dpx (%ddp x %ddp) x%d", metrics.widthPixels, metrics.heightPixels, (int) dpWidth, (int) dpHeight, (int) density);
    }

    public String getManufacturer() {
        String m = null;
        try {
            // Any exception here leaves m as null.
            m = Build.MANUFACTURER;
        } catch (Exception e) {
        }
        return m;
    }

    public String getModel() {
        return Build.MODEL;
    }

    public String getOs() {
        return String.format(Locale.US, "Android %s", Build.VERSION.RELEASE);
    }

    public String getOsVersion()
    {
        // Returns only the release string, such as 4.4.2, which Bravomex turns into a float.
        return String.format(Locale.US, "%s", Build.VERSION.RELEASE);
    }

    public String getLocale() {
        return Locale.getDefault().toString();
    }

    public String getWifiMac() {
        String mac = null;
        try {
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = manager.getConnectionInfo();
            mac = info.getMacAddress();
        } catch (SecurityException e) {
            Log.e(Utils.getLogTag(this), "Bravomex Error: Failed to get wifi mac address - you need to add the ACCESS_WIFI_STATE permission to your manifest.", e);
        }
        return mac;
    }

    public String getAndroidDeviceId() {
        String deviceId = null;
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = manager.getDeviceId();
        } catch (SecurityException e) {
            Log.e(Utils.getLogTag(this), "Bravomex Error: Failed to get device id - you need to add the READ_PHONE_STATE permission to your manifest.", e);
        }
        return deviceId;
    }

    public String getAndroidId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getAppName() {
        PackageManager pm = context.getPackageManager();
        String appName;
        try {
            // Falls back to the package name when the package lookup fails.
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);
            appName = pm.getApplicationLabel(ai).toString();
        } catch (PackageManager.NameNotFoundException e) {
            appName = context.getPackageName();
        }
        return appName;
    }

    public String getAppVersion() {
        PackageManager pm = context.getPackageManager();
        // Starts as an empty string, so a failed lookup yields "" instead of null; Bravomex
        // compares this value with the stored version.
        String appVersion = "";
        try {
            appVersion = pm.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return appVersion;
    }

    public String getDeviceName() {
        String name;
        try {
            // getDefaultAdapter returns null on a device without Bluetooth; the resulting
            // exception, like any other here, falls back to the model name.
            BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
            name = myDevice.getName();
        } catch (Exception e) {
            name = getModel();
        }
        return name;
    }

    public String getPackageName() {
        return context.getPackageName();
    }

    public String getCountryCode() {
        return Locale.getDefault().getCountry();
    }

    public String getCarrierCountryCode() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Uses the SIM's country, which can differ from the locale country that getCountryCode
        // returns.
        return tm.getSimCountryIso();
    }

    public String getCurrencyCode() {
        Currency currency = Currency.getInstance(Locale.getDefault());
        return currency.getCurrencyCode();
    }

    public String getLangCode() {
        return Locale.getDefault().getLanguage();
    }

    public String getTimezone() {
        // Gives the zone's long display name in the default locale, such as Central European Time,
        // not a zone ID.
        return TimeZone.getDefault().getDisplayName();
    }

    public boolean isDeviceRooted() {
        // The checks run cheapest first and stop at the first hit, so the shell process starts
        // only when the two earlier checks find nothing.
        return checkTestKeys() || checkSuperuserApk() || checkSuBinary();
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Members
    /////////////////////////////////////////////////////////////////////////////////////////////////

    private Context context;
    /**
     * Filled on the first getBravomexUDID call and read by every later one.
     */
    private String bravomexUDID = null;


    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Private
    /////////////////////////////////////////////////////////////////////////////////////////////////

    private class ExecShell {
        private String LOG_TAG = ExecShell.class.getName();

        /**
         * Returns null when the process cannot be started, and otherwise each line of standard
         * output in order; after a read error the trace is printed and the lines read so far are
         * returned.
         */
        public ArrayList<String> executeCommand(SHELL_CMD shellCmd) {
            String line;
            ArrayList<String> fullResponse = new ArrayList<String>();
            Process localProcess = null;
            try {
                // An argument array is passed, so exec runs the program directly, without a shell
                // parsing the command.
                localProcess = Runtime.getRuntime().exec(shellCmd.command);
            } catch (Exception e) {
                return null;
            }
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(localProcess.getOutputStream()));
            BufferedReader in = new BufferedReader(new InputStreamReader(localProcess.getInputStream()));
            try {
                while ((line = in.readLine()) != null) {
                    Log.d(LOG_TAG, "--> Line received: " + line);
                    fullResponse.add(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Ends the process and closes its streams.
                localProcess.destroy();
            }
            Log.d(LOG_TAG, "--> Full response was: " + fullResponse);
            return fullResponse;
        }
    }

    enum SHELL_CMD {
        /**
         * The program path and its single argument are separate array elements, as exec expects
         * them.
         */
        check_su_binary(new String[]{"/system/xbin/which", "su"});

        String[] command;

        SHELL_CMD(String[] command) {
            this.command = command;
        }
    }

    private boolean checkTestKeys() {
        String buildTags = Build.TAGS;
        return buildTags != null && buildTags.contains("test-keys");
    }

    private boolean checkSuperuserApk() {
        try {
            // Looks for one fixed file path; any exception counts as not found.
            File file = new File("/system/app/Superuser.apk");
            return file.exists();
        } catch (Exception e) {
            return false;
        }
    }

    private boolean checkSuBinary() {
        // The lookup prints the su path when there is one, and nothing when there is none.
        ArrayList<String> response = new ExecShell().executeCommand(SHELL_CMD.check_su_binary);
        // A null result, meaning the lookup program could not be started, counts as not rooted,
        // and so does empty output.
        return response != null && !response.isEmpty();
    }
}
