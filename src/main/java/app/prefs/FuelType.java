/*
 * Settings2 saves the chosen fuel by ordinal, so reordering these constants changes what saved
 * values mean.
 */
package app.prefs;

public enum FuelType {
    BENSINE, DIESEL
}
