/*
 * Wraps an array of KeyValueEntry items, each a key-value string pair.
 */
package com.pelladex.rest.model;

public class SystemConfigList {
    public KeyValueEntry[] items;
}
