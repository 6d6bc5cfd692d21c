/*
 * Names a group by id and name and marks membership with a Boolean isMember.
 */
package com.pelladex.rest.model;

public class UserGroup {
    public Long id;
    public String name;
    public Boolean isMember;
}
