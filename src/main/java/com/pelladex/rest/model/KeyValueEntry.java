/*
 * Pairs one key string with one value string; SystemConfigList holds these entries.
 */
package com.pelladex.rest.model;

public class KeyValueEntry {
    public String key;
    public String value;
}
