/*
 * The test depends on kind: 0 matches the Range header name, and 1 matches the two custom context
 * and provider headers, Authorization or Cookie, both ignoring case. Any other kind returns a
 * TokenFlag's enabled field.
 */
package com.garratec.android;

import java.util.function.Predicate;

public final class HeaderFilterPredicate implements Predicate {
    public final int kind;

    public HeaderFilterPredicate(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean test(Object value) {
        switch (kind) {
            case 0:
                return ((String) value).equalsIgnoreCase("Range");
            case 1:
                String name = (String) value;
                return name.equalsIgnoreCase("x-berry-context")
                        || name.equalsIgnoreCase("x-berry-provider")
                        || name.equalsIgnoreCase("Authorization")
                        || name.equalsIgnoreCase("Cookie");
            default:
                return ((TokenFlag) value).enabled;
        }
    }
}
