/*
 * Names a role by id and name and lists its Right items in an array.
 */
package com.pelladex.rest.model;

public class Role {
    public Integer id;
    public String name;
    public Right[] items;
}
