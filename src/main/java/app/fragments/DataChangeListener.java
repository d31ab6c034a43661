package app.fragments;

/**
 * Told when the work-time records change (a record added, edited or deleted), so a list showing
 * them can reload.
 */
public interface DataChangeListener {
    void onDataChanged();
}
