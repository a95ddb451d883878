/*
 * A plain holder of four public, initially empty maps from string keys to any values; callers read
 * and replace their entries directly.
 */
package com.symelio.mypill.dao;

import java.util.HashMap;
import java.util.Map;

public class UserSettings {
    public Map<String, Object> settings = new HashMap<>();
    public Map<String, Object> app = new HashMap<>();
    public Map<String, Object> device = new HashMap<>();
    public Map<String, Object> local = new HashMap<>();
}
