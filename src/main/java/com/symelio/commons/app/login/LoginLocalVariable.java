package com.symelio.commons.app.login;

import com.symelio.commons.ILocalVariable;
import com.symelio.commons.LocalVariableSettings;

/**
 * The values of the current login, stored in the "lglvs" preferences. An empty string means not
 * logged in. None of them is exported.
 */
public enum LoginLocalVariable implements ILocalVariable {
    LoginEmail("loginEmail", LocalVariableSettings.AttributeType.String, ""),
    LoginToken("loginToken", LocalVariableSettings.AttributeType.String, ""),
    LoginFacebookId("loginFacebookId", LocalVariableSettings.AttributeType.String, ""),
    LoginFacebookName("loginFacebookName", LocalVariableSettings.AttributeType.String, "");

    private static final String PREFS_KEY = "lglvs";
    private String key;
    private LocalVariableSettings.AttributeType type;
    private Object defaultValue;

    LoginLocalVariable(String key, LocalVariableSettings.AttributeType type, Object defaultValue) {
        // The stored key is the encoded name with newlines removed, as for the other variables.
        this.key = LocalVariableSettings.encrypt(key, 0).replace("\n", "");
        this.type = type;
        this.defaultValue = defaultValue;
    }

    @Override
    public LocalVariableSettings.AttributeType getType() {
        return this.type;
    }

    @Override
    public boolean shouldExport() {
        return false;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getPrefsKey() {
        return PREFS_KEY;
    }

    @Override
    public Object getDefaultValue() {
        return defaultValue;
    }

    @Override
    public String toString() {
        return key;
    }
}
