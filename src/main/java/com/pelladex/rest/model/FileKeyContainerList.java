/*
 * Wraps an array of FileKeyContainer items, which stays null until assigned.
 */
package com.pelladex.rest.model;

public class FileKeyContainerList {
    public FileKeyContainer[] items;
}
