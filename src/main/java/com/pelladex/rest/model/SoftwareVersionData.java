/*
 * Holds the server version, build date and REST API version as strings.
 */
package com.pelladex.rest.model;

public class SoftwareVersionData {
    public String sdsServerVersion;
    public String buildDate;
    public String restApiVersion;
}
