/*
 * cancel has the shape of Future.cancel, so a Future implementation fits it.
 */
package com.velrira.djhouseremixoffline;

/**
 * A running track-info lookup, which the screens cancel when they go.
 */
public interface TrackInfoLoader {
    boolean cancel(boolean mayInterruptIfRunning);
}
