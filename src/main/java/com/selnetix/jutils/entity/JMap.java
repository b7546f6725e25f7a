/*
 * A serializable key/value pair of strings, so it can be carried in intents.
 */
package com.selnetix.jutils.entity;

import java.io.Serializable;

/**
 * 键值对，value用于显示
 */
public class JMap implements Serializable {
    /**
     * Fixed version id keeps serialized copies readable while the fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    public String key;
    public String value;

    public JMap(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
