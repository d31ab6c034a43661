package dranoto;

import java.util.ArrayList;
import java.util.List;

/**
 * A step chain plus a count and a flag.
 *
 * <p>{@code toString()} shows only the steps; {@link #equals(Object)}
 * compares the steps and the flag.</p>
 */
final class Route
{
    private final List<Step> steps;
    private final int count;
    private final boolean closed;

    Route(final List<Step> steps, final int count, final boolean closed)
    {
        // Copying means later changes to the caller's list do not reach this route.
        this.steps = new ArrayList<>(steps);
        this.count = count;
        this.closed = closed;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    List<Step> getSteps() { return steps; }

    int getCount() { return count; }

    /**
     * Compares the steps only. The flag and the count are ignored, and so is each step's flagged
     * value.
     */
    boolean matchesSteps(final List<Step> data)
    {
        return this.steps.equals(data);
    }

    @Override
    public boolean equals(Object object)
    {
        if (!(object instanceof Route)) return false;
        final Route archive = (Route) object;
        // count is not compared, and hashCode leaves it out too.
        return steps.equals(archive.getSteps()) && closed == archive.closed;
    }

    @Override
    public int hashCode()
    {
        return steps.hashCode() ^ Boolean.valueOf(closed).hashCode();
    }

    @Override
    public String toString()
    {
        return new StringBuilder().append("{ ").append(steps).append(" }").toString();
    }
}
