package com.velrira.djhouseremixoffline;

/**
 * SKELETON (issue 3 replaces it).
 */
class PlayerControl {
    enum PlayerFeature { SEEK_TO }

    boolean supports(PlayerFeature feature) {
        return false;
    }

    void seekTo(int position) {
    }
}
