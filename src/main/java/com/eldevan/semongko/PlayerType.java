package com.eldevan.semongko;

/**
 * How the screens play podcast tracks: streamed by AudioService.
 */
public enum PlayerType {
    /**
     * The only constant, so a switch over it has one case.
     */
    STREAM
}
