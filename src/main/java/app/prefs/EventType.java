/*
 * Enumeration of eleven constants: distance, time, both combined, and eight more.
 */
package app.prefs;

public enum EventType {
    DISTANCE, TIME, TIMEANDDISTANCE, E1, E2, E3, E4, E5, E6, E7, E8
}
