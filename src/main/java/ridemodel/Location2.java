package ridemodel;

/**
 * A 12-bit symbol value at one end of a step. Two locations are equal when their values are.
 */
public final class Location2 {
    private final int value;

    public Location2(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Location2 && ((Location2) obj).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
