/*
 * Pairs an Integer id with a name string for one right.
 */
package com.pelladex.rest.model;

public class Right {
    public Integer id;
    public String name;
}
