/*
 * Records offset and limit as Integer, with total held as a wider Long.
 */
package com.pelladex.rest.model;

public class Range {
    public Integer offset;
    public Integer limit;
    public Long total;
}
