/*
 * Carries a room name and a Long quota; either may be left null.
 */
package com.pelladex.rest.model;

public class UpdateRoomRequest {
    public String name;
    public Long quota;
}
