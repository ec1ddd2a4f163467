/*
 * Pair of a token string and an enabled flag, compared by value: two instances are equal when both
 * flag and token match, and two null tokens count as equal. toString labels the fields a and b,
 * e.g. "TokenFlag[a=abc, b=true]".
 */
package com.garratec.android;

import java.util.Objects;

public final class TokenFlag {
    public final String token;
    public final boolean enabled;

    public TokenFlag(String token, boolean enabled) {
        this.token = token;
        this.enabled = enabled;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof TokenFlag) {
            TokenFlag other = (TokenFlag) obj;
            return this.enabled == other.enabled && Objects.equals(this.token, other.token);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Flag hash times 31 plus token hash, from the same fields equals compares; a null token
        // adds 0.
        return Objects.hashCode(this.token) + (Boolean.hashCode(this.enabled) * 31);
    }

    @Override
    public final String toString() {
        Object[] values = {this.token, this.enabled};
        String[] names = "a;b".length() == 0 ? new String[0] : "a;b".split(";");
        StringBuilder builder = new StringBuilder();
        builder.append(TokenFlag.class.getSimpleName());
        builder.append("[");
        for (int i = 0; i < names.length; i++) {
            builder.append(names[i]);
            builder.append("=");
            builder.append(values[i]);
            if (i != names.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
}
