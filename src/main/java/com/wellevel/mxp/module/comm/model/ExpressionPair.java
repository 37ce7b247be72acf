/*
 * Immutable holder for two Expression objects, which BinaryField uses as its range; either one
 * stays null when its setter is not called.
 */
package com.wellevel.mxp.module.comm.model;

public final class ExpressionPair {
    private final Expression first;
    private final Expression second;

    private ExpressionPair(Builder builder) {
        this.first = builder.first;
        this.second = builder.second;
    }

    public final Expression getFirst() {
        return this.first;
    }

    public final Expression getSecond() {
        return this.second;
    }

    public static final class Builder {
        private Expression first = null;
        private Expression second = null;

        public final Builder setFirst(Expression expression) {
            this.first = expression;
            return this;
        }

        public final Builder setSecond(Expression expression) {
            this.second = expression;
            return this;
        }

        /**
         * build takes the builder's current first and second values, so later setter calls do not
         * change an ExpressionPair already built.
         */
        public final ExpressionPair build() {
            return new ExpressionPair(this);
        }
    }
}
