/*
 * Names each value the SDK keeps on the device, together with its storage type and declared
 * default, for use through LocalVariableSettings. All entries share one preferences file name, and
 * none is marked for export. Each key is stored in the form produced by
 * LocalVariableSettings.encrypt rather than as written.
 */
package com.bravomex;

import com.symelio.commons.ILocalVariable;
import com.symelio.commons.LocalVariableSettings;

import java.util.HashSet;
import java.util.Random;

public enum LocalVariable implements ILocalVariable {
    FirstRunFlag("firstRun", LocalVariableSettings.AttributeType.Boolean, true),
    /**
     * ReportedDaysUsed is declared with -1 so that it differs from DaysUsed's declared 0, which
     * makes the first comparison in Bravomex.checkUpdateClient send a report.
     */
    ReportedDaysUsed("reportedDaysUsed", LocalVariableSettings.AttributeType.Integer, -1),
    DaysUsed("daysUsed", LocalVariableSettings.AttributeType.Integer, 0),
    BravomexDeviceId("bravomexUdid", LocalVariableSettings.AttributeType.String, ""),
    InstallDate("installDate", LocalVariableSettings.AttributeType.Long, 0L),
    LastOpenTime("lastOpenTime", LocalVariableSettings.AttributeType.Long, 0L),
    LastVersion("lastVersion", LocalVariableSettings.AttributeType.String, ""),
    UpdateHistory("updateHistory", LocalVariableSettings.AttributeType.StringSet, new HashSet<String>());

    private static final String PREFS_KEY = "ollvs";
    private static Random random = new Random();
    private String key;
    private LocalVariableSettings.AttributeType type;
    private Object defaultValue;

    LocalVariable(String key, LocalVariableSettings.AttributeType type, Object defaultValue) {
        // Line breaks are stripped so the stored key is a single line; toString returns this
        // transformed key, not the readable name.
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
