/*
 * A single-value enum, so STREAM is the only player type the code can choose.
 */
package com.velrira.djhouseremixoffline;

/**
 * How the screens' tracks are played: streamed through the audio service.
 */
public enum PlayerType {
    STREAM
}
