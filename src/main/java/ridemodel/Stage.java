package ridemodel;

/**
 * The stage of a step, identified by its value. Two stages are equal when their values are.
 */
public final class Stage {
    private final int value;

    public Stage(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Stage && ((Stage) obj).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }
}
