/*
 * Name/value pair with final fields, whose name must be non-null while the value may be null. Text
 * form, equality and hashing all derive from both fields, and equality accepts any NameValuePair
 * implementation, not only this class.
 */
package app.pair;

import org.apache.http.NameValuePair;
import org.apache.http.util.Args;
import org.apache.http.util.LangUtils;

import java.io.Serializable;

/**
 * A simple (minimal) implementation of {@link NameValuePair}.
 * 
 */
public class SimpleNameValue implements NameValuePair, Cloneable, Serializable {

    private static final long serialVersionUID = -6437800749411518984L;

    private final String name;
    private final String value;

    /**
     * Creates new SimpleNameValue.
     * 
     * @param name
     *            the name
     * @param value
     *            the value
     */
    public SimpleNameValue(final String name, final String value) {
        // Args.notNull throws IllegalArgumentException for a null name, which lets equals call
        // name.equals without a null check.
        this.name = Args.notNull(name, "Name");
        this.value = value;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        // A null value prints the bare name: ("a", null) gives "a", while ("a", "b") gives "a=b",
        // with the buffer sized to exactly 3 chars.
        if (value == null) {
            return name;
        }
        final int len = name.length() + 1 + value.length();
        final StringBuilder buffer = new StringBuilder(len);
        buffer.append(name);
        buffer.append("=");
        buffer.append(value);
        return buffer.toString();
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        }
        if (object instanceof NameValuePair) {
            final NameValuePair that = (NameValuePair) object;
            return this.name.equals(that.getName())
                    && LangUtils.equals(this.value, that.getValue());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Seed 17 is mixed with each field through LangUtils.hashCode, which accepts a null value,
        // so equal pairs produce equal hashes.
        int hash = 17;
        hash = LangUtils.hashCode(hash, this.name);
        hash = LangUtils.hashCode(hash, this.value);
        return hash;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

}
