/*
 * Plain holder that CacheWriter fills from a retriever and sends on.
 */
package com.pelladex.client.media;

/**
 * Tags of an audio file; a missing tag is null.
 */
public class MetaTags {

    public String title;
    public String artist;
    public String album;
    public byte[] picture;
}
