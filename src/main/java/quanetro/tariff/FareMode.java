package quanetro.tariff;

/**
 * State of the taxi meter as the bottom navigation shows it: NORMAL when no fare runs, RUNNING
 * while the fare counts and WAITING while the ride is held.
 */
public enum FareMode {
    NORMAL, WAITING, RUNNING
}
