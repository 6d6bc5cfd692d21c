/*
 * Holds three state strings for the room, user and data space keys.
 */
package com.pelladex.rest.model;

public class EncryptionInfo {
    public String roomKeyState;
    public String userKeyState;
    public String dataSpaceKeyState;
}
