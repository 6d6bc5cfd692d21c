/*
 * Wraps an array of Role items, each carrying its own Right array.
 */
package com.pelladex.rest.model;

public class RoleList {
    public Role[] items;
}
