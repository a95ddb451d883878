/*
 * Defines each stored setting as a key, a value type and a provider URI, and reads or writes it
 * through the app's content resolver. Each typed getter checks the declared type, then queries the
 * URI with the key as the only projected column and takes column 1 of the first row as the value.
 * Each typed setter checks the type, puts the value into ContentValues under the key and sends it
 * as an update. Entries built with two arguments use the config URI, while entries that pass
 * APP_CONTENT_URI live in the provider's separate app map.
 */
package com.symelio.mypill.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.bravomex.Utils;

import java.util.Date;

public enum SettingsAttribute {
    // User settings
    PackFirstDay("packFirstPill", AttributeType.Long),
    ActiveDays("activeDays", AttributeType.Integer),
    BreakDays("breakDays", AttributeType.Integer),
    Contraception("contraception", AttributeType.String),
    HasPlacebo("hasPlacebo", AttributeType.Boolean),
    TrackTakeTime("trackTakeTime", AttributeType.Boolean),
    Password("password", AttributeType.String),
    ReminderEnabled("reminderEnabled", AttributeType.Boolean),
    ReminderTime("reminderTime", AttributeType.Long),
    AlarmSoundTitle("alarmSound", AttributeType.String),
    AlarmSoundUrl("alarmSoundUrl", AttributeType.String),
    AlarmSoundDuration("alarmSoundDuration", AttributeType.Long),
    AlarmSoundIgnoreSilent("alarmSoundIgnoreSilent", AttributeType.Boolean),
    NotificationButtons("notificationButtons", AttributeType.Boolean),
    ReminderMessage("reminderMessage", AttributeType.String),
    SnoozeEnabled("snoozeEnabled", AttributeType.Boolean),
    SnoozeInterval("snoozeInterval", AttributeType.Long),
    SnoozeCount("snoozeCount", AttributeType.Integer),
    // Esoterics
    ThemeAppHue("themeAppHue", AttributeType.Integer),
    ThemePackHue("themePackHue", AttributeType.Integer),
    ThemePackBackgroundHue("themePackBgHue", AttributeType.Integer),
    ThemeLedHue("themeLedHue", AttributeType.Integer),
    LedEnabled("ledEnabled", AttributeType.Boolean),
    LedColor("ledColor", AttributeType.Integer),
    ContraceptionType("contraceptionType", AttributeType.Integer),
	PillPackTheme("pillPackTheme", AttributeType.Integer),
    RemindersCount("remindersCount", AttributeType.Integer),	
    PackPages("packPages", AttributeType.Integer),
    // App settings
    BravomexUDID("md5", AttributeType.String, SettingsProvider.APP_CONTENT_URI),
    UpdateHistory("updates", AttributeType.String, SettingsProvider.APP_CONTENT_URI),
    LoginLog("loginlog", AttributeType.String, SettingsProvider.APP_CONTENT_URI), 
    ;

    /**
     * Decides which cursor getter get uses and which typed getter or setter accepts the attribute;
     * any mismatch throws UnsupportedOperationException.
     */
    public static enum AttributeType {
        String, Integer, Long, Float, Double, Boolean
    }

    private static final String TAG = "SettingsAttribute";

    /**
     * Sent as the projection column on reads and as the ContentValues key on writes; it is the
     * string the provider stores, not the constant name.
     */
    private String key;

    private AttributeType type;

    /**
     * CONFIG_CONTENT_URI unless the three-argument constructor supplies another.
     */
    private Uri uri;

    SettingsAttribute(String key, AttributeType type) {
        this(key, type, SettingsProvider.CONFIG_CONTENT_URI);
    }

    SettingsAttribute(String key, AttributeType type, Uri uri) {
        this.key = key;
        this.type = type;
        this.uri = uri;
    }

    /**
     * Returns the storage key, so logging or string concatenation of PackFirstDay yields
     * "packFirstPill".
     */
    @Override
    public String toString() {
        return key;
    }

    /**
     * The provider answers with a name/value cursor that has one row per requested key resolving
     * to a stored or default value, so column 1 holds the value. No row leaves the result null,
     * and so does any exception, which is logged. Boolean values are compared with the text
     * "true", so any other text reads as false. Once a cursor is obtained, it is closed on every
     * path.
     */
    private Object get(Context context) {
        Object value = null;
        Cursor c = context.getContentResolver().query(uri, new String[] { key },
                null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    switch (type) {
                    case Long:
                        value = c.getLong(1);
                        break;
                    case Integer:
                        value = c.getInt(1);
                        break;
                    case Float:
                        value = c.getFloat(1);
                        break;
                    case Double:
                        value = c.getDouble(1);
                        break;
                    case String:
                        value = String.valueOf(c.getString(1));
                        break;
                    case Boolean:
                        value = "true".equals(c.getString(1));
                        break;
                    }
                }
            } catch (Exception e) {
                Log.e(Utils.getLogTag(this),
                        "Unexpected error while querying settings content provider", e);
            } finally {
                c.close();
            }
        }
        return value;
    }

    /**
     * The provider puts each entry of cv into the map that uri selects and saves the settings
     * file; no selection is passed.
     */
    private void set(Context context, ContentValues cv) {
        context.getContentResolver().update(uri, cv, null, null);
    }

    /**
     * The key travels as a selection argument because the provider removes each string in
     * whereArgs from the matching map; later reads then fall back to the provider's defaults.
     */
    public void delete(Context context) {
        context.getContentResolver().delete(uri, null, new String[] { key });
    }

    /**
     * Each typed getter rejects a mismatched type before querying and returns null when there is
     * neither a stored value nor a default.
     */
    public Float getFloat(Context context) {
        if (type != AttributeType.Float) {
            throw new UnsupportedOperationException("Attribute " + key
                    + " is not a Float, it's a " + type);
        }
        return (Float) get(context);
    }

    public Double getDouble(Context context) {
        if (type != AttributeType.Double) {
            throw new UnsupportedOperationException("Attribute " + key
                    + " is not a Double, it's a " + type);
        }
        return (Double) get(context);
    }

    public Integer getInt(Context context) {
        if (type != AttributeType.Integer) {
            throw new UnsupportedOperationException("Attribute " + key
                    + " is not an Int, it's a " + type);
        }
        return (Integer) get(context);
    }

    public Long getLong(Context context) {
        if (type != AttributeType.Long) {
            throw new UnsupportedOperationException("Attribute " + key
                    + " is not a Long, it's a " + type);
        }
        return (Long) get(context);
    }

    /**
     * Treats the Long as epoch milliseconds, so only Long attributes pass. A stored or default
     * value must exist, because the Long is unboxed for the Date constructor.
     */
    public Date getDate(Context context) {
        return new Date(getLong(context));
    }

    public String getString(Context context) {
        if (type != AttributeType.String) {
            throw new UnsupportedOperationException("Attribute " + key
                    + " is not a String, it's a " + type);
        }
        return (String) get(context);
    }

    public Boolean getBoolean(Context context) {
        if (type != AttributeType.Boolean) {
            throw new UnsupportedOperationException("Attribute " + key
                    + " is not a Boolean, it's a " + type);
        }
        return (Boolean) get(context);
    }

    public void setInt(Context context, int value) {
        if (type != AttributeType.Integer) {
            throw new UnsupportedOperationException("Attribute " + key
                    + " is not an Int, it's a " + type);
        }
        ContentValues cv = new ContentValues();
        cv.put(key, value);
        set(context, cv);
    }

    public void setLong(Context context, long value) {
        if (type != AttributeType.Long) {
            throw new UnsupportedOperationException("Attribute " + key
                    + " is not a Long, it's a " + type);
        }
        ContentValues cv = new ContentValues();
        cv.put(key, value);
        set(context, cv);
    }

    /**
     * Dispatches on the runtime class of value rather than on this attribute's type, so the chosen
     * setter enforces the match. For example, set(context, 5) on ReminderTime picks setInt, which
     * throws because ReminderTime is a Long. A Date is stored as epoch milliseconds and therefore
     * needs a Long attribute.
     */
    public void set(Context context, Object value) {
        if (value instanceof Long) {
            setLong(context, (Long)value);
        } else if (value instanceof Integer) {
            setInt(context, (Integer) value);
        } else if (value instanceof String) {
            setString(context, (String) value);
        } else if (value instanceof Double) {
            setDouble(context, (Double) value);
        } else if (value instanceof Float) {
            setFloat(context, (Float) value);
        } else if (value instanceof Boolean) {
            setBoolean(context, (Boolean) value);
        } else if (value instanceof Date) {
            setDate(context, (Date)value);
        } else {
            // Any class other than the six value types and Date is rejected here.
            throw new RuntimeException("Unsupported attribute type " + value.getClass().getSimpleName());
        }
    }

    /**
     * Stores getTime(), so getDate rebuilds the same instant.
     */
    public void setDate(Context context, Date value) {
        setLong(context, value.getTime());
    }

    public void setFloat(Context context, float value) {
        if (type != AttributeType.Float) {
            throw new UnsupportedOperationException("Attribute " + key
                    + " is not a Float, it's a " + type);
        }
        ContentValues cv = new ContentValues();
        cv.put(key, value);
        set(context, cv);
    }

    public void setDouble(Context context, double value) {
        if (type != AttributeType.Double) {
            throw new UnsupportedOperationException("Attribute " + key
                    + " is not a Double, it's a " + type);
        }
        ContentValues cv = new ContentValues();
        cv.put(key, value);
        set(context, cv);
    }

    public void setString(Context context, String value) {
        if (type != AttributeType.String) {
            throw new UnsupportedOperationException("Attribute " + key
                    + " is not a String, it's a " + type);
        }
        ContentValues cv = new ContentValues();
        cv.put(key, value);
        set(context, cv);
    }

    /**
     * ContentValues holds a Boolean, and get later recovers it by comparing the cursor's text form
     * with "true".
     */
    public void setBoolean(Context context, boolean value) {
        if (type != AttributeType.Boolean) {
            throw new UnsupportedOperationException("Attribute " + key
                    + " is not a Boolean, it's a " + type);
        }
        ContentValues cv = new ContentValues();
        cv.put(key, value);
        set(context, cv);
    }
}
