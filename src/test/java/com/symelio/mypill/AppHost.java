package com.symelio.mypill;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProviderClient;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collection;

/**
 * Makes Robolectric start the app the way Android starts its process. Robolectric keeps one class
 * loader for many tests, so the app's process-wide singletons are cleared first; then the
 * manifest's content providers are created before any other component, as Android installs them
 * when the process starts (Robolectric would create them lazily, at their first use).
 */
public final class AppHost {

	private AppHost() {
	}

	public static Application start() throws Exception {
		clear("com.symelio.mypill.logic.ServiceManager", "_instance");
		clear("com.bravomex.Bravomex", "instance");
		clear("com.symelio.mypill.billing.UpgradeService", "_instance");
		clear("com.symelio.mypill.settings.SettingsProvider", "settingsDefaults");
		clear("com.symelio.mypill.geetok.feed.Cache", "_instance");
		clear("com.symelio.mypill.geetok.ui.PostActivity", "api");
		clear("com.symelio.mypill.utils.Utils", "appContext");
		clear("com.symelio.mypill.settings.SettingsActivity", "LOCKED_FEATURES_KEYS");
		clear("com.symelio.commons.app.login.LoginManager", "api");
		clear("com.symelio.mypill.reminders.ReminderLogic", "mp");
		Application app = RuntimeEnvironment.getApplication();
		ProviderInfo[] providers = app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
		for (ProviderInfo provider : providers) {
			ContentProviderClient client = app.getContentResolver().acquireContentProviderClient(provider.authority);
			client.close();
		}
		new com.symelio.mypill.geetok.feed.FeedProvider(app, null, null).clearFilter();
		shadowOf(Looper.getMainLooper()).idle();
		return app;
	}

	/** Sets a static field back to null, or empties it where it is a final collection or object. */
	private static void clear(String className, String fieldName) throws Exception {
		Field field = Class.forName(className).getDeclaredField(fieldName);
		field.setAccessible(true);
		Object value = field.get(null);
		if (value instanceof Collection) {
			((Collection<?>) value).clear();
		} else if (java.lang.reflect.Modifier.isFinal(field.getModifiers())) {
			for (Field member : field.getType().getDeclaredFields()) {
				member.setAccessible(true);
				if (member.get(value) instanceof Collection) {
					((Collection<?>) member.get(value)).clear();
				}
			}
		} else {
			field.set(null, null);
		}
	}
}
