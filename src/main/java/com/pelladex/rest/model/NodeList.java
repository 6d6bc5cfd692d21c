/*
 * Pairs an array of Node items with a Range of offset, limit and total.
 */
package com.pelladex.rest.model;

public class NodeList {
    public Node[] items;
    public Range range;
}
