/*
 * Two states a channel can report: an error or being open.
 */
package com.dratatro.dragonforce.walkiefleet;

public enum ChannelStatus {
    ERROR, OPEN;
}
