/*
 * Lists the player kinds; STREAM is the only one defined.
 */
package com.miletia.trumpetsound.trumpetmusic;

public enum PlayerType {
    STREAM
}
