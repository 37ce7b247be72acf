/*
 * Immutable holder for two arbitrary objects, built through the nested Builder.
 */
package com.wellevel.mxp.module.comm.model;

public final class Pair {
    private final Object first;
    private final Object second;

    private Pair(Builder builder) {
        this.first = builder.first;
        this.second = builder.second;
    }

    /**
     * Both getters are private, so only code inside Pair can read first and second.
     */
    private Object getFirst() {
        return this.first;
    }

    private Object getSecond() {
        return this.second;
    }

    public static final class Builder {
        private Object first = null;
        private Object second = null;

        public final Builder setFirst(Object obj) {
            this.first = obj;
            return this;
        }

        public final Builder setSecond(Object obj) {
            this.second = obj;
            return this;
        }

        public final Pair build() {
            return new Pair(this);
        }
    }
}
