/*
 * Empty class with no fields or methods, so instances carry only their type.
 */
package com.dratatro.dragonforce.walkiefleet;

public class SessionEvent {
}
