/*
 * Wraps the array of node ids to delete in one request object.
 */
package com.pelladex.rest.model;

public class DeleteNodeRequest {
    public Long[] nodeIds;
}
