package com.sonyericsson.organizer.timer;

/**
 * Interface for a generic test for {@link Boolean} type.
 */
public interface Predicate<T> {

    /**
     * Testing the given parameter.
     *
     * @param booleanTest the given parameter
     * @return The result of the performed test on the parameter.
     */
    boolean test(Boolean booleanTest);
}
