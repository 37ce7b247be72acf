/*
 * Immutable pairing of an Expression with an integer index, built through the nested Builder; the
 * index defaults to 0 and the expression to null.
 */
package com.wellevel.mxp.module.comm.model;

public final class Check {
    private final Expression expression;
    private final int index;

    private Check(Builder builder) {
        this.expression = builder.expression;
        this.index = builder.index;
    }

    public final Expression getExpression() {
        return this.expression;
    }

    public final int getIndex() {
        return this.index;
    }

    public static final class Builder {
        private Expression expression = null;
        private int index = 0;

        public final Builder setExpression(Expression expression) {
            this.expression = expression;
            return this;
        }

        public final Builder setIndex(int i) {
            this.index = i;
            return this;
        }

        /**
         * build reads the builder's current values, so one builder can produce several Check
         * objects with different settings.
         */
        public final Check build() {
            return new Check(this);
        }
    }
}
