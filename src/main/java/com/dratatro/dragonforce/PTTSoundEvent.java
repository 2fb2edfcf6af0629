/*
 * Lists the PTT moments that can trigger a sound or vibration.
 */
package com.dratatro.dragonforce;

public enum PTTSoundEvent {
    TX_START,
    RX_START,
    RX_END
}
