// Stand-in for Glide's com.bumptech.glide.GlideExperiments (library not served): only its Builder's experiments map, which the app reads.
package com.bumptech.glide;

import java.util.HashMap;
import java.util.Map;

public final class GlideExperiments {
    private GlideExperiments() {}

    public static final class Builder {
        public final Map<Class<?>, Object> experiments = new HashMap<>();
    }
}
