package app.prefs;

/**
 * Ordinals follow declaration order, so YELLOW is 0 and GREEN is 2.
 */
public enum StatusColor {
    YELLOW, RED, GREEN
}
