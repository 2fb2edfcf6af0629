/*
 * Lists the PTT feedback sounds that can be chosen for playback.
 */
package com.dratatro.dragonforce;

public enum PTTSound {
    GRANT,
    BONK,
    CHIRP,
    PING,
}
