/*
 * Holds one link of a step chain: a start location, an end location that is null for an open step,
 * a stage and a flag. Equality and hashing use only start, end and stage, through null-tolerant
 * helpers, so two steps that differ only in the flag are equal. toString prints the stage through
 * its getValue result.
 */
package dranoto;

import ridemodel.Location2;
import ridemodel.Stage;

/**
 * One step of a chain: two values and a stage.
 *
 * <p>{@code to} is {@code null} when the step is <em>open</em>.</p>
 */
final class Step
{
    private final Location2 from;
    /**
     * Null marks an open step, and isOpen tests exactly this.
     */
    private final Location2 to;
    private final Stage stage;
    private final boolean flagged;

    Step(final Location2 from, final Location2 to, final Stage stage, final boolean flagged)
    {
        this.from = from;
        this.to = to;
        this.stage = stage;
        this.flagged = flagged;
    }

    private static boolean nullSafeEquals(final Object a, final Object b) { return a == null ? b == null : a.equals(b); }
    private static int nullSafeHashCode(final Object a) { return a == null ? 0 : a.hashCode(); }

    Stage getStage() { return stage; }

    Location2 getFrom() { return from; }

    Location2 getTo() { return to; }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof Step)) return false;
        final Step chunk = (Step) obj;
        // flagged is left out here as in hashCode, so equal steps always hash alike.
        return nullSafeEquals(from, chunk.from) && nullSafeEquals(to, chunk.to) && nullSafeEquals(stage, chunk.stage);
    }

    public boolean isOpen()
    {
        return to == null;
    }

    @Override
    public int hashCode()
    {
        return Step.nullSafeHashCode(from) ^ Step.nullSafeHashCode(to) ^ Step.nullSafeHashCode(stage);
    }

    @Override
    public String toString()
    {
        return new StringBuilder()
                .append("[ ").append(from).append(" , ").append(to).append(" : ")
                .append(stage == null ? "null" : stage.getValue())
                .append(" ]")
                .toString();
    }
}
