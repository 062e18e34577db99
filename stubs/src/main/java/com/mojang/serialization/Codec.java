// Stand-in for Mojang's DataFixerUpper codec: checks that a saved value is one this codec can hold.
package com.mojang.serialization;

import java.util.function.Predicate;

public interface Codec<A> {

    /** The value as this codec reads it from saved data, or null when it cannot. */
    A read(Object value);

    static Codec<Integer> intRange(int min, int max) {
        Predicate<Integer> inRange = i -> i >= min && i <= max;
        // Out of range or not a number gives null here, unlike DataFixerUpper's intRange, which
        // returns an error result.
        return value -> value instanceof Number n && inRange.test(n.intValue()) ? n.intValue() : null;
    }
}
