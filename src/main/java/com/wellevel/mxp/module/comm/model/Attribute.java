/*
 * Immutable description of an attribute, holding a name, a type and a required flag, built through
 * the nested Builder.
 */
package com.wellevel.mxp.module.comm.model;

public final class Attribute {
    private final boolean required;
    private final String type;
    private final String name;

    private Attribute(Builder builder) {
        this.name = builder.name;
        this.type = builder.type;
        this.required = builder.required;
    }

    public final String getName() {
        return this.name;
    }

    public final String getType() {
        return this.type;
    }

    public final boolean getRequired() {
        return this.required;
    }

    public static final class Builder {
        private String name = null;
        private String type = null;
        /**
         * When a setter is not called, required stays false and name and type stay null; build
         * copies these values into the final fields of the new Attribute.
         */
        private boolean required = false;

        public final Builder setName(String str) {
            this.name = str;
            return this;
        }

        public final Builder setType(String str) {
            this.type = str;
            return this;
        }

        public final Builder setRequired(boolean z) {
            this.required = z;
            return this;
        }

        public final Attribute build() {
            return new Attribute(this);
        }
    }
}
