/*
 * Reports a customer's account and space usage with their limits, plus encryption and provider
 * flags.
 */
package com.pelladex.rest.model;

public class CustomerData {
    public Long id;
    public String name;
    public Integer accountsUsed;
    public Integer accountsLimit;
    public Boolean customerEncryptionEnabled;
    public Long spaceUsed;
    public Long spaceLimit;
    public Boolean isProviderCustomer;
}
