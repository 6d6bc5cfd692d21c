/*
 * Pairs an expiry Date with a Boolean enableExpiration flag; either may be null.
 */
package com.pelladex.rest.model;

import java.util.Date;

public class Expiration {
    public Date expireAt;
    public Boolean enableExpiration;
}
