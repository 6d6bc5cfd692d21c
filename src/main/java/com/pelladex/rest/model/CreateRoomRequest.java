/*
 * Describes a room: parent, name, quota, recycle bin settings and admin ids.
 */
package com.pelladex.rest.model;

public class CreateRoomRequest {
    public Long parentId;
    public String name;
    public Long quota;
    public Boolean hasRecycleBin;
    public Integer recycleBinRetentionPeriod;
    public Long[] adminIds;
}
