/*
 * Describes a stored setting: type, default, entry key, preferences file, ordinal.
 */
package com.symelio.commons;

public interface ILocalVariable {
    LocalVariableSettings.AttributeType getType();
    boolean shouldExport();
    Object getDefaultValue();
    String getKey();
    String getPrefsKey();
    public int ordinal();

}
