/*
 * Immutable pair of strings with value equality, usable as a map key.
 */
package com.e1c.mobile;

import java.util.Objects;

public final class StringPair {
    public final String first;
    public final String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final boolean equals(Object other) {
        // Any object that is not a StringPair, including null, is unequal. Both parts compare with
        // Objects.equals, so null parts match each other.
        if (!(other instanceof StringPair))
            return false;
        StringPair otherPair = (StringPair) other;
        return Objects.equals(this.first, otherPair.first) &&
                Objects.equals(this.second, otherPair.second);
    }

    @Override
    public final int hashCode() {
        // Hashes both parts, nulls included, consistently with equals.
        return Objects.hash(first, second);
    }
}
