/*
 * Pair of HTTP status and parsed JSON body made by ApiClient.execute, whose status is checked for
 * 401 and by throwIfError. Equality and hash use both fields. toString labels them a and b, e.g.
 * status 200 with body {} prints "ApiResponse[a=200, b={}]".
 */
package com.garratec.android;

import java.util.Objects;

import org.json.JSONObject;

public final class ApiResponse {
    public final int statusCode;
    public final JSONObject body;

    public ApiResponse(int statusCode, JSONObject body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof ApiResponse) {
            ApiResponse response = (ApiResponse) obj;
            return this.statusCode == response.statusCode && Objects.equals(this.body, response.body);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Status hash times 31 plus body hash, built from the same fields equals compares; a null
        // body adds 0.
        return Objects.hashCode(this.body) + (Integer.hashCode(this.statusCode) * 31);
    }

    @Override
    public final String toString() {
        Object[] values = {this.statusCode, this.body};
        String[] names = "a;b".length() == 0 ? new String[0] : "a;b".split(";");
        StringBuilder builder = new StringBuilder();
        builder.append(ApiResponse.class.getSimpleName());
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
