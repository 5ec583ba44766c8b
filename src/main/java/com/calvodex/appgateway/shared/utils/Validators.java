/*
 * Provides blank-text tests as reusable Predicates; isNonEmptyString is the exact negation, so it
 * returns false for null.
 */
package com.calvodex.appgateway.shared.utils;

import java.util.function.Predicate;

public class Validators {

    /**
     * True for null or blank text.
     */
    public static final Predicate<String> isEmptyString = text -> text == null || text.isBlank();

    public static final Predicate<String> isNonEmptyString = isEmptyString.negate();
}
