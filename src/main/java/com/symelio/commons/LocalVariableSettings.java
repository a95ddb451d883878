/*
 * Persists typed values described by ILocalVariable in Android SharedPreferences, using each
 * variable's getPrefsKey() as the preferences file name and getKey() as the entry name. Each
 * public method that takes a variable and checks its declared AttributeType throws
 * UnsupportedOperationException on a mismatch, then hands off to a private helper that takes the
 * file and entry names directly. Scalar values become strings, get random characters added on both
 * sides, are AES-encrypted and stored Base64-encoded; reads reverse this and parse the string
 * back. Booleans go through an int encoding tied to the variable's ordinal, and dates through
 * longs. String sets are stored as plain preference sets, while a string map gets its own
 * preferences file whose entries are the map's entries.
 */
package com.symelio.commons;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class LocalVariableSettings {
    private static final String TAG = LocalVariableSettings.class.getSimpleName();

    /**
     * Number of random characters added to each side of a value before encryption and stripped
     * after decryption; encrypt and decrypt must use the same count or the stripped text is wrong.
     */
    private static final int EXTRA_RANDOM_STRING = 5;

    /**
     * AES key shared by encrypt and decrypt; values written with one key can only be read back
     * with the same key.
     */
    private static final byte[] encryptionKey = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * Shared source both for the padding characters and for the false-value encoding in
     * translateBooleanToInt.
     */
    private final static Random random = new Random();
    /**
     * Padding alphabet; every character is ASCII, so each adds exactly one UTF-8 byte to the
     * encrypted input.
     */
    private static final char[] chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789)(*&^%$#@!-=+]['.,}{|".toCharArray();

    /**
     * Draws length characters uniformly from chars; a length of zero yields an empty string.
     */
    private static String randomizeString(int length){
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < length; i++) {
            char c = chars[random.nextInt(chars.length)];
            sb.append(c);
        }

        return sb.toString();
    }


    /**
     * Uses the default padding count, which decrypt(String) assumes when stripping.
     */
    public static String encrypt(String input){
        return encrypt(input, EXTRA_RANDOM_STRING);
    }

    /**
     * Surrounds input with randomizers random characters on each side, so equal inputs produce
     * different output, then encrypts the UTF-8 bytes with AES/ECB/PKCS5 and Base64-encodes them.
     * Example: "abc" with 5 becomes 13 characters, 13 bytes, padded to one 16-byte block, then
     * Base64. Any exception is logged and yields an empty string instead of propagating.
     */
    @SuppressLint("TrulyRandom")
    public static String encrypt(String input, int randomizers) {
        String encryptedString;
        try{

            String finalInput = randomizeString(randomizers) + input + randomizeString(randomizers);
            final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            final SecretKeySpec secretKey = new SecretKeySpec(encryptionKey, "AES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            final byte[] plainTextBytes = finalInput.getBytes("UTF-8");
            final byte[] cipherText = cipher.doFinal(plainTextBytes);
            encryptedString = Base64.encodeToString(cipherText, Base64.DEFAULT);
        }catch(Exception e){
            Log.e(TAG, "Unexpected erroraaaa", e);
            encryptedString = "";
        }

        return encryptedString;
    }

    /**
     * Counterpart of encrypt(String); it only restores values written with the same default count.
     */
    private static String decrypt(String obfuscatedString){
        return  decrypt(obfuscatedString, EXTRA_RANDOM_STRING);
    }

    /**
     * Base64-decodes, decrypts with the same key, then drops randomizers characters from each end.
     * Example: the "abc" case decrypts to 13 characters and substring(5, 8) returns "abc". Any
     * failure, such as bad Base64, bad padding or a result shorter than twice randomizers, is
     * logged and returns null.
     */
    private static String decrypt(String obfuscatedString, int randomizers){
        String finalString;
        try{
            final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
            final SecretKeySpec secretKey = new SecretKeySpec(encryptionKey, "AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            final byte[] decrypted = cipher.doFinal(Base64.decode(obfuscatedString, Base64.DEFAULT));

            String randomizedString = new String(decrypted);
            // strip the random padding added on both sides by encrypt()
            finalString = randomizedString.substring(randomizers, randomizedString.length() - randomizers);
        }catch(Exception e){
            Log.e(TAG, "Unexpected error", e);
            finalString=null;
        }
        return finalString;
    }

    /**
     * Encodes true as the variable's ordinal and false as a random int from 100 to 1099, so
     * repeated false writes store different numbers. Example: with ordinal 3, true stores 3 and
     * false might store 587.
     */
    private static int translateBooleanToInt(ILocalVariable variable, boolean value){
        return value ? variable.ordinal() : random.nextInt(1000) + 100;
    }

    /**
     * Only the exact ordinal reads as true; every other number reads as false.
     */
    private static boolean translateIntToBoolean(ILocalVariable variable, int value){
        return value == variable.ordinal();
    }



    /**
     * Writes asynchronously through apply(); the stored text is the encrypted form, so an
     * encryption failure stores an empty string.
     */
    private static void setString(Context context, String prefsName, String key, String value){
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        prefs.edit().putString(key, encrypt(value)).apply();
    }

    /**
     * The numeric and boolean setters stringify the value and reuse setString, so every scalar
     * ends up stored as encrypted text.
     */
    private static void setInt(Context context, String prefsName, String key, Integer value){
        setString(context, prefsName, key, String.valueOf(value));
    }
    private static void setLong(Context context, String prefsName, String key, Long value){
        setString(context, prefsName, key, String.valueOf(value));
    }
    private static void setBoolean(Context context, String prefsName, String key, Boolean value){
        setString(context, prefsName, key, String.valueOf(value));
    }
    private static void setFloat(Context context, String prefsName, String key, Float value){
        setString(context, prefsName, key, String.valueOf(value));
    }

    /**
     * Returns defaultValue unchanged when the entry is absent; when present, returns the decrypted
     * text, which is null if decryption fails.
     */
    private static String getString(Context context, String prefsName, String key, String defaultValue){
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        String value = prefs.getString(key, null);
        if(value != null)
            defaultValue = decrypt(value);
        return defaultValue;
    }


    /**
     * The default is stringified so that it can pass through getString and be parsed exactly like
     * a stored value; parse errors propagate to the caller.
     */
    private static Integer getInt(Context context, String prefsName, String key, Integer defaultValue){
        return Integer.parseInt(getString(context, prefsName, key, String.valueOf(defaultValue)));
    }

    private static Long getLong(Context context, String prefsName, String key, Long defaultValue){
        return Long.parseLong(getString(context, prefsName, key, String.valueOf(defaultValue)));
    }

    private static Float getFloat(Context context, String prefsName, String key, Float defaultValue){
        return Float.parseFloat(getString(context, prefsName, key, String.valueOf(defaultValue)));
    }

    /**
     * Boolean.parseBoolean never throws: anything other than "true", ignoring case, gives false,
     * and that includes null.
     */
    private static Boolean getBoolean(Context context, String prefsName, String key, Boolean defaultValue){
        return Boolean.parseBoolean(getString(context, prefsName, key, String.valueOf(defaultValue)));
    }


    // The following methods are the ones that ACTUALLY will work with other classes

    public static Float getFloat(ILocalVariable variable, Context context){
        // Each public accessor first rejects a variable whose declared type differs, then reads
        // the entry getKey() from the preferences file named by getPrefsKey().
        if(variable.getType() != AttributeType.Float)
            throw new UnsupportedOperationException("Attribute " + variable.getKey() + " is not a Float, it's a " +variable.getType());

        // The variable's default must be a Float, or this cast throws ClassCastException.
        return getFloat(context, variable.getPrefsKey(), variable.getKey(), (Float) variable.getDefaultValue());
    }


    public static Integer getInt(ILocalVariable variable, Context context){
        if(variable.getType() != AttributeType.Integer)
            throw new UnsupportedOperationException("Attribute " + variable.getKey() + " is not a Integer, it's a " +variable.getType());

        // The declared default must be an Integer for this cast to succeed.
        return getInt(context, variable.getPrefsKey(), variable.getKey(), (Integer)variable.getDefaultValue());
    }

    public static Long getLong(ILocalVariable variable, Context context){
        if(variable.getType() != AttributeType.Long)
            throw new UnsupportedOperationException("Attribute " + variable.getKey() + " is not a Long, it's a " +variable.getType());

        return getLong(context, variable.getPrefsKey(), variable.getKey(), (Long)variable.getDefaultValue());
    }

    public static String getString(ILocalVariable variable, Context context){
        if(variable.getType() != AttributeType.String)
            throw new UnsupportedOperationException("Attribute " + variable.getKey() + " is not a String, it's a " +variable.getType());

        return getString(context, variable.getPrefsKey(), variable.getKey(), (String) variable.getDefaultValue());
    }

    public static Boolean getBoolean(ILocalVariable variable, Context context){
        if(variable.getType() != AttributeType.Boolean)
            throw new UnsupportedOperationException("Attribute " + variable.getKey() + " is not a Boolean, it's a " +variable.getType());

        // The default is encoded the same way setBoolean stores values, so an absent entry decodes
        // back to the declared default. Example: ordinal 3 with default true turns into 3, and 3
        // == 3 gives true.
        int defaultVal = translateBooleanToInt(variable, (Boolean)variable.getDefaultValue());
        int intVal = getInt(context, variable.getPrefsKey(), variable.getKey(), defaultVal);
        return translateIntToBoolean(variable, intVal);
    }

    public static Date getDate(ILocalVariable variable, Context context){
        if(variable.getType() != AttributeType.Long)
            throw new UnsupportedOperationException("Attribute " + variable.getKey() + " is not a Long, it's a " +variable.getType());


        // Dates are kept as epoch milliseconds in a Long variable; getLong repeats the type check.
        return new Date(getLong(variable, context));
    }


    public static Object getObject(ILocalVariable variable, Context context){
        Object value = null;

        // Dispatches on the declared type to the matching getter; Double has no case, so such a
        // variable yields null.
        switch(variable.getType()){
            case Boolean:
                value = getBoolean(variable, context);
                break;
            case String:
                value = getString(variable, context);
                break;
            case Long:
                value = getLong(variable, context);
                break;
            case Integer:
                value = getInt(variable, context);
                break;
            case Float:
                value = getFloat(variable, context);
                break;
            case StringSet:
                value = getStringSet(variable, context);
                break;
            case StringMap:
                value = getStringMap(variable, context);
                break;
        }

        return value;
    }

    public static void setInt(ILocalVariable variable, Context context, int value){
        if(variable.getType() != AttributeType.Integer)
            throw new UnsupportedOperationException("Attribute " + variable.getKey() + " is not a Integer, it's a " +variable.getType());

        // The int is boxed and passed to the private setInt, which stringifies and encrypts it.
        setInt(context, variable.getPrefsKey(), variable.getKey(), value);
    }

    public static void setLong(ILocalVariable variable, Context context, long value){
        if(variable.getType() != AttributeType.Long)
            throw new UnsupportedOperationException("Attribute " + variable.getKey() + " is not a Long, it's a " +variable.getType());

        setLong(context, variable.getPrefsKey(), variable.getKey(), value);
    }

    public static void setFloat(ILocalVariable variable, Context context, float value){
        if(variable.getType() != AttributeType.Float)
            throw new UnsupportedOperationException("Attribute " + variable.getKey() + " is not a Float, it's a " +variable.getType());

        setFloat(context, variable.getPrefsKey(), variable.getKey(), value);
    }

    public static void setString(ILocalVariable variable, Context context, String value){
        if(variable.getType() != AttributeType.String)
            throw new UnsupportedOperationException("Attribute " + variable.getKey() + " is not a String, it's a " +variable.getType());

        // A null value is concatenated as the text "null" inside encrypt, so it reads back as the
        // string "null", not as null.
        setString(context, variable.getPrefsKey(), variable.getKey(), value);
    }

    public static void setBoolean(ILocalVariable variable, Context context, boolean value){
        if(variable.getType() != AttributeType.Boolean)
            throw new UnsupportedOperationException("Attribute " + variable.getKey() + " is not a Boolean, it's a " +variable.getType());

        // Stored as an int rather than as "true" or "false", so it must be read back through
        // getBoolean(ILocalVariable, Context).
        int intVal = translateBooleanToInt(variable, value);
        setInt(context, variable.getPrefsKey(), variable.getKey(), intVal);
    }

    public static void setDate(ILocalVariable variable, Context context, Date val){
        if(variable.getType() != AttributeType.Long)
            throw new UnsupportedOperationException("Attribute " + variable.getKey() + " is not a Long, it's a " +variable.getType());

        // Stores val.getTime(); a null date throws NullPointerException.
        setLong(variable, context, val.getTime());
    }


    public static boolean checkFlag(ILocalVariable variable, Context context){
        if(variable.getType() != AttributeType.Boolean)
            throw new UnsupportedOperationException("Attribute " + variable.getKey() + " is not a Boolean, it's a " + variable.getType());

        // Reads a one-shot flag: when it is true, it is reset to false before returning true, so
        // the next call returns false until the flag is set again.
        Boolean value = getBoolean(variable, context);
        if(value) {
            setBoolean(variable, context, false);
        }
        return value;
    }



    /**
     * Declared type that each ILocalVariable reports; accessors compare against it before touching
     * storage.
     */
    public enum AttributeType{
        String, Integer, Long, Float, Double, Boolean, StringSet, StringMap
    }




    // Sets

    private static void setStringSet(Context context, String prefsName, String key, Set<String> value){
        // String sets are stored as-is, without the encrypt step used for scalars.
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        prefs.edit().putStringSet(key, value).apply();
    }

    private static Set<String> getStringSet(Context context, String prefsName, String key){
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        Set<String> value = prefs.getStringSet(key, null);
        // Always returns a fresh HashSet, empty when the entry is absent, so callers may modify it
        // without touching the instance held by SharedPreferences.
        return value == null ? new HashSet<String>() : new HashSet<>(value);
    }

    public static void setStringSet(ILocalVariable variable, Context context, Set<String> value){
        if(variable.getType() != AttributeType.StringSet)
            throw new UnsupportedOperationException("Attribute " + variable.getKey() + " is not a Set<String>, it's a " +variable.getType());

        setStringSet(context, variable.getPrefsKey(), variable.getKey(), value);
    }
    /**
     * Read-modify-write through the public getter, so the type check runs before anything is
     * written; adding an existing value leaves the set unchanged.
     */
    public static void addToStringSet(ILocalVariable variable, Context context, String value){
        Set<String> values = getStringSet(variable, context);
        values.add(value);
        setStringSet(variable, context, values);
    }
    /**
     * Removing a value that is not present still rewrites the same set.
     */
    public static void removeFromStringSet(ILocalVariable variable, Context context, String value){
        Set<String> values = getStringSet(variable, context);
        values.remove(value);
        setStringSet(variable, context, values);
    }
    public static boolean stringSetContains(ILocalVariable variable, Context context, String value){
        Set<String> values = getStringSet(variable, context);
        return values.contains(value);
    }
    public static Set<String> getStringSet(ILocalVariable variable, Context context){
        if(variable.getType() != AttributeType.StringSet)
            throw new UnsupportedOperationException("Attribute " + variable.getKey() + " is not a StringSet, it's a " + variable.getType());

        // Delegates to the private overload, which returns a copy; an absent entry yields an empty
        // set rather than null.
        return getStringSet(context, variable.getPrefsKey(), variable.getKey());
    }






    private static Map<String, ?> getStringMap(Context context, String prefsName, String key){
        // Each map has its own preferences file named prefsName + "_" + key, so variable file
        // "settings" with key "scores" uses "settings_scores", and every entry in that file
        // appears in the map.
        SharedPreferences prefs = context.getSharedPreferences(prefsName + "_" + key, Context.MODE_PRIVATE);
        Map<String, ?> value = prefs.getAll();
        return value == null ? new HashMap<String, Object>() : new HashMap<String, Object>(value);
    }

    private static void addToStringMap(Context context, String prefsName, String key, String valueKey, Object value, boolean apply){
        SharedPreferences prefs = context.getSharedPreferences(prefsName + "_" + key, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Only Integer, String, Long, Boolean and Float values are written; any other value,
        // including null, leaves the editor empty, though it is still applied or committed.
        if(value instanceof Integer)
            editor.putInt(valueKey, (Integer)value);
        else if(value instanceof String)
            editor.putString(valueKey, (String)value);
        else if(value instanceof Long)
            editor.putLong(valueKey, (Long)value);
        else if(value instanceof Boolean)
            editor.putBoolean(valueKey, (Boolean)value);
        else if(value instanceof Float)
            editor.putFloat(valueKey, (Float)value);

        // apply() writes asynchronously, while commit() writes synchronously on the calling
        // thread.
        if(apply)
            editor.apply();
        else
            editor.commit();
    }

    private static void removeFromStringMap(Context context, String prefsName, String key, String valueKey){
        SharedPreferences prefs = context.getSharedPreferences(prefsName + "_" + key, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(valueKey);
        // Removal is always applied asynchronously, whatever flag was used for puts.
        editor.apply();
    }

    public static void putIntoStringMap(ILocalVariable variable, Context context, String key, Object value){
        // Defaults to asynchronous apply().
        putIntoStringMap(variable, context, key, value, true);
    }
    
    public static void putIntoStringMap(ILocalVariable variable, Context context, String key, Object value, boolean apply){
        if(variable.getType() != AttributeType.StringMap)
            throw new UnsupportedOperationException("Attribute " + variable.getKey() + " is not a StringMap, it's a " +variable.getType());

        // Map values are stored in their own types, unencrypted, one preference entry per map key.
        addToStringMap(context, variable.getPrefsKey(), variable.getKey(), key, value, apply);
    }

    public static void removeFromStringMap(ILocalVariable variable, Context context, String key){

        if(variable.getType() != AttributeType.StringMap)
            throw new UnsupportedOperationException("Attribute " + variable.getKey() + " is not a StringMap, it's a " + variable.getType());

        // Removes only the entry under key from the map's own file; other entries are kept.
        removeFromStringMap(context, variable.getPrefsKey(), variable.getKey(), key);
    }
    public static Map<String, ?> getStringMap(ILocalVariable variable, Context context){
        if(variable.getType() != AttributeType.StringMap)
            throw new UnsupportedOperationException("Attribute " + variable.getKey() + " is not a StringMap, it's a " + variable.getType());

        return getStringMap(context, variable.getPrefsKey(), variable.getKey());
    }
    public static Object getFromStringMap(ILocalVariable variable, Context context, String key, Object defaultValue){

        // Reads the map file directly and returns defaultValue when the key is missing; values
        // come back in the type they were stored with.
        Map<String, ?> map = getStringMap(context, variable.getPrefsKey(), variable.getKey());

        Object v = map.get(key);

        return v != null ? v : defaultValue;
    }

}
