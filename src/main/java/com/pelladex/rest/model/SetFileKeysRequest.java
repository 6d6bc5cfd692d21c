/*
 * Wraps an array of items, each pairing a user id, file id and key.
 */
package com.pelladex.rest.model;

public class SetFileKeysRequest {
    public SetFileKeysRequestItem[] items;
}
