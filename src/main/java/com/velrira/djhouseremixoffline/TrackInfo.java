/*
 * Fields start null and stay so for tags that are never set.
 */
package com.velrira.djhouseremixoffline;

/**
 * The tags read from a track's file.
 */
public class TrackInfo {
    String title;
    String artist;
    String album;
    String year;
}
