/*
 * Keeps one process-wide SDK object that ties the host app, device data and the remote API
 * together. create must run once before getInstance. The constructor builds the Retrofit API and
 * compares the stored app version with the current one to flag an install or an update. Each
 * activityResumed counts a new calendar day of use and, when that count differs from the one last
 * reported, sends a client update whose reply goes to the host's Delegate. Requests get the API,
 * app key and device id through RequestsDataProvider, and info screens built by
 * createInfoDataProvider route their actions back to the Delegate through InfoDelegate.
 */
package com.bravomex;

import android.content.Context;
import android.util.Log;

import com.symelio.commons.LocalVariableSettings;
import com.bravomex.info.DataProvider;
import com.bravomex.requests.ReportPurchaseRequest;
import com.bravomex.requests.ThirdPartyLoginRequest;
import com.bravomex.requests.UpdateClientRequest;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RestAdapter;

public class Bravomex {
    /**
     * Set once, under the class lock, by create and never replaced afterwards.
     */
    static private Bravomex instance;
    static private final DateFormat df = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT);

    /**
     * Listener for authenticating a user through a external provided login token.
     */
    public interface LoginAuthenticationListener {
        void onLoginAuthenticated(String bravomexLoginToken);

        void onLoginFailure(String reason);
    }

    public interface Delegate {
        void onBravomexSetConfig(Map<String, Object> config);

        void onBravomexSetReviews(List<Map<String, Object>> reviews);

        void onBravomexSendEmail(String subject, String text, String email, String attach, boolean compress);

        void onBravomexReviewApp();

        void onBravomexShowText(int title, int text);

        void onBravomexOnLogin();

        void onBravomexOnLogout();

        void onBravomexUpgrade(Map<String, Object> params);

        void onBravomexOpenWebpage(String urlStr);

        boolean isLoggedIn();

        Map<String, String> getBravomexAppAttribute();
    }

    /**
     * A second call only logs a line, so a different context, key or delegate passed later has no
     * effect.
     */
    public static void create(Context context, String appKey, Delegate delegate, Class stringsResourceClass) {
        synchronized (Bravomex.class) {
            if (instance == null) {
                instance = new Bravomex(context, appKey, delegate, stringsResourceClass);
            } else {
                Log.d(Utils.getLogTag(Utils.class), "Bravomex Warning: Bravomex already instantiated, it cannot be re-created.");
            }
        }
    }

    /**
     * Throws if create has not run, since building the object needs the arguments that only create
     * takes.
     */
    public static Bravomex getInstance() {
        synchronized (Bravomex.class) {
            if (instance == null) {
                throw new RuntimeException("You must first call Bravomex.create");
            }
            return instance;
        }
    }

    private Platform platform;
    private Delegate delegate;
    private Api api;
    private Class stringsResourceClass;
    private String appKey;
    /**
     * _newInstall and _updatedVersion are set by checkVersionChange when the object is built and
     * are then sent with every update that checkUpdateClient triggers.
     */
    private boolean _newInstall = false;
    private boolean _updatedVersion = false;

    private Bravomex(Context context, String appKey, Delegate delegate, Class stringsResourceClass) {
        this.platform = new Platform(context);
        this.delegate = delegate;
        this.stringsResourceClass = stringsResourceClass;
        this.appKey = appKey;

        // createApi must run before any request executes, because RequestsDataProvider hands out
        // this api field.
        createApi();
        checkVersionChange(context);
    }

    public Platform getPlatform() {
        return this.platform;
    }

    /**
     * The host's attributes are added last, so a daysused or loggedin key returned by
     * getBravomexAppAttribute replaces the value computed here.
     */
    public Map<String, String> getAttributes(Context context) {
        Map<String, String> attr = new HashMap<String, String>();
        attr.put("daysused", String.valueOf(getDaysUsed(context)));
        attr.put("loggedin", delegate.isLoggedIn() ? "1" : "0");
        attr.putAll(delegate.getBravomexAppAttribute());
        return attr;
    }

    /**
     * The attribute map handed to the provider is a snapshot built at this moment.
     */
    public DataProvider createInfoDataProvider(Context context, int definitionResourceId) {
        return new DataProvider(context, new InfoDelegate(), definitionResourceId, getAttributes(context));
    }

    private class UpdateClientResponseHandler implements UpdateClientRequest.ResponseListener {

        @Override
        public void onUpdateClientResponseSuccess(List<Map<String, Object>> reviews, Map<String, Object> config) {
            // Config and reviews are forwarded independently, so a reply that carries only one of
            // them still delivers that one.
            if (config != null) {
                delegate.onBravomexSetConfig(config);
            }

            if (reviews != null) {
                delegate.onBravomexSetReviews(reviews);
            }
        }

        @Override
        public void onUpdateClientResponseError(String error) {
            Log.e(Utils.getLogTag(this), "Error with update client request: " + error);
        }
    }

    private class ThirdPartyLoginResponseHandler implements ThirdPartyLoginRequest.ResponseListener {
        private LoginAuthenticationListener listener;
        private String originalEmail;

        private ThirdPartyLoginResponseHandler(String originalEmail, LoginAuthenticationListener listener) {
            this.listener = listener;
            this.originalEmail = originalEmail;
        }

        @Override
        public void onThirdPartyLoginSuccess(String email, String loginToken) {
            // The token is accepted only when the server echoes exactly the email that was sent; a
            // null email, or one that differs even only in letter case, is reported as a failure.
            if (email != null && email.equals(originalEmail)) {
                this.listener.onLoginAuthenticated(loginToken);
            } else {
                this.listener.onLoginFailure("Received email differs from original one");
            }
        }

        @Override
        public void onThirdPartyLoginError(String error) {
            this.listener.onLoginFailure(error);
        }
    }

    private class InfoDelegate implements DataProvider.Delegate {
        @Override
        public void onInfoReviewApp() {
            if (delegate != null) {
                delegate.onBravomexReviewApp();
            }
        }

        @Override
        public void onInfoSendEmail(Map<String, Object> params) {
            delegate.onBravomexSendEmail((String) params.get("subject"), (String) params.get("body"), (String) params.get("recipient"), (String) params.get("attachment"), (Boolean) params.get("compressAttachment"));
        }

        @Override
        public void onInfoShowText(int title, int text) {
            delegate.onBravomexShowText(title, text);
        }

        /**
         * Reads the static int field named by the alias from the strings resource class by
         * reflection; a missing field or any other failure is logged and yields 0.
         */
        @Override
        public int getStringResource(String alias) {
            int rid = 0;
            try {
                Field f = stringsResourceClass.getDeclaredField(alias);
                rid = f.getInt(null);
            } catch (Exception e) {
                Log.e(getClass().getName(), "Can't find string resource with name " + alias);
            }
            return rid;
        }

        @Override
        public void onInfoDoLogin() {
            delegate.onBravomexOnLogin();
        }

        @Override
        public void onInfoDoLogout() {
            delegate.onBravomexOnLogout();
        }

        @Override
        public void onInfoUpgrade(Map<String, Object> params) {
            delegate.onBravomexUpgrade(params);
        }

        @Override
        public void onInfoOpenWebpage(String url) {
            delegate.onBravomexOpenWebpage(url);
        }
    }

    /**
     * Handed to each request when it executes; shouldStop always returns false.
     */
    private class RequestsDataProvider implements Request.DataProvider {

        @Override
        public Api getApi() {
            return api;
        }

        @Override
        public boolean shouldStop() {
            return false;
        }

        @Override
        public String getAppKey() {
            return appKey;
        }

        /**
         * The device id is resolved lazily by Platform and cached there after the first request.
         */
        @Override
        public String getDeviceId() {
            return platform.getBravomexUDID();
        }
    }

    private void createApi() {
        // When the system property bravomex.endpoint is set, it replaces the built-in endpoint.
        String endpoint = System.getProperty("bravomex.endpoint", "https://api.appservice.example");
        Log.d(Utils.getLogTag(this), "Connecting to Bravomex endpoint " + endpoint);
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(endpoint)
                .build();
        api = restAdapter.create(Api.class);
    }

    /**
     * checkDaysUsed runs first, so a new day's increment is already stored when checkUpdateClient
     * compares it with the reported count.
     */
    public void activityResumed(Context context) {
        checkDaysUsed(context);
        checkUpdateClient(context);
    }

    /**
     * These two always send an update, skipping the days-used comparison, and use the install or
     * update flag the caller chose instead of the stored ones.
     */
    public void appUpdateDetected(Context context) {
        updateClient(context, false, true);
    }

    public void appInstallDetected(Context context) {
        updateClient(context, true, false);
    }

    private void checkVersionChange(Context context) {
        String lastVersion = LocalVariableSettings.getString(LocalVariable.LastVersion, context);
        String currentVersion = platform.getAppVersion();
        // An empty or missing stored version means a new install and any other difference means an
        // update; for example, stored 1.2 with current 1.3 sets _updatedVersion. In either case
        // the current version becomes the stored one, so the next process start sees no change.
        if (!currentVersion.equals(lastVersion)) {
            if (lastVersion == null || lastVersion.length() == 0) {
                _newInstall = true;
            } else {
                _updatedVersion = true;
            }

            logVersionIntoHistory(context, currentVersion);
        }
    }

    private void checkUpdateClient(Context context) {
        int reportedDaysUsed = LocalVariableSettings.getInt(LocalVariable.ReportedDaysUsed, context);
        int daysUsed = getDaysUsed(context);
        // The reported count is stored before the request goes out, so each distinct days-used
        // value triggers one update, even when that request fails.
        if (daysUsed != reportedDaysUsed) {
            LocalVariableSettings.setInt(LocalVariable.ReportedDaysUsed, context, daysUsed);
            updateClient(context, _newInstall, _updatedVersion);
        }
    }

    private void logVersionIntoHistory(Context context, String currentVersion) {
        // Each history entry is the version followed by a space and the current epoch
        // milliseconds, so repeated entries for one version stay distinct in the string set.
        String updateTime = currentVersion + " " + String.valueOf(System.currentTimeMillis());
        LocalVariableSettings.addToStringSet(LocalVariable.UpdateHistory, context, updateTime);
        LocalVariableSettings.setString(LocalVariable.LastVersion, context, currentVersion);
    }

    private void checkDaysUsed(Context context) {
        // On the first run only the version and the install date are recorded, so days used is not
        // increased for that session.
        if (LocalVariableSettings.checkFlag(LocalVariable.FirstRunFlag, context)) {
            logVersionIntoHistory(context, platform.getAppVersion());
            LocalVariableSettings.setLong(LocalVariable.InstallDate, context, System.currentTimeMillis());
        } else {
            final long lastOpenDate = LocalVariableSettings.getLong(LocalVariable.LastOpenTime, context);
            // cal becomes today's local midnight. A last open time before it means the previous
            // open was on an earlier day: an open at 23:50 yesterday followed by one at 00:10
            // today adds a day, while two opens on the same day add nothing.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.MILLISECOND, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            if (lastOpenDate < cal.getTimeInMillis()) {
                int daysUsed = getDaysUsed(context);
                daysUsed += 1;
                Log.v(Utils.getLogTag(this), "Increasing days used to " + daysUsed);
                LocalVariableSettings.setInt(LocalVariable.DaysUsed, context, daysUsed);
            }
        }

        // Refreshed on every call, the first run included, so the next resume compares against
        // this open.
        LocalVariableSettings.setLong(LocalVariable.LastOpenTime, context, System.currentTimeMillis());
    }

    public int getDaysUsed(Context context) {
        return LocalVariableSettings.getInt(LocalVariable.DaysUsed, context);
    }


    private void updateClient(Context context, boolean newInstall, boolean appUpdated) {
        // A new install wins over an update: "i" means install, "u" means update, and an empty
        // string means a routine report.
        String downloadType = newInstall ? "i" : (appUpdated ? "u" : "");

        // Version strings become floats through Utils.parseVersionFloat, so 4.4.2 becomes 4.42 and
        // an unreadable version becomes 0.
        Float osver = Utils.parseVersionFloat(platform.getOsVersion());
        Float appver = Utils.parseVersionFloat(platform.getAppVersion());

        // The minutes value is always sent as 0, and newInstall is passed a second time as the
        // flag just before the response handler.
        Request request = new UpdateClientRequest(downloadType, delegate.isLoggedIn(), getDaysUsed(context), 0L,
                platform.getModel(), platform.getDeviceName(), platform.getDensity(), osver, appver,
                platform.getCountryCode(), platform.getCurrencyCode(), platform.getLangCode(),
                platform.getTimezone(), platform.isDeviceRooted(),
                newInstall, new UpdateClientResponseHandler());

        request.execute(new RequestsDataProvider());
    }

    /**
     * The response handler keeps the email to check the server's echo; the result reaches the
     * caller only through the listener.
     */
    public void reportThirdPartyLogin(final String email, String thirdPartyId, final LoginAuthenticationListener listener) {
        Request request = new ThirdPartyLoginRequest(email, thirdPartyId, new ThirdPartyLoginResponseHandler(email, listener));
        request.execute(new RequestsDataProvider());
    }

    public void reportPurchase(final Boolean sandbox, final String transactionId, final String currency,
                               final Float price, final Float proceeds, final String productId,
                               final Integer quantity, final Integer minutes) {

        // The outcome is only logged, and the caller gets no result or error back from this
        // method.
        Request request = new ReportPurchaseRequest(sandbox, transactionId, currency, price,
                proceeds, productId, quantity, minutes, new ReportPurchaseRequest.ResponseListener() {
            @Override
            public void onReportPurchaseCompleted(String error) {
                if (error == null) {
                    Log.d(Utils.getLogTag(this), "Report purchase completed.");
                } else {
                    Log.d(Utils.getLogTag(this), "Report purchase completed with error: " + error);
                }
            }
        });

        request.execute(new RequestsDataProvider());
    }
}
