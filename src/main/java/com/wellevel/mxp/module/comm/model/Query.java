/*
 * Immutable description of a query over message fields: an attribute, an index, a single element,
 * a list of elements and an expression, all set through the nested Builder. getExpression,
 * hasElements and hasAttribute are private, so code outside this class sees only the attribute,
 * the index, the element and the elements.
 */
package com.wellevel.mxp.module.comm.model;

import java.util.ArrayList;

public final class Query {
    private final Attribute attribute;
    private final BinaryField element;
    private final ArrayList<BinaryField> elements;
    private final Expression expression;
    private final int index;

    private Query(Builder builder) {
        this.attribute = builder.attribute;
        this.index = builder.index;
        this.element = builder.element;
        // The elements list is kept by reference and not copied.
        this.elements = builder.elements;
        this.expression = builder.expression;
    }

    public final Attribute getAttribute() {
        return this.attribute;
    }

    public final int getIndex() {
        return this.index;
    }

    public final BinaryField getElement() {
        return this.element;
    }

    public final ArrayList<BinaryField> getElements() {
        return this.elements;
    }

    private Expression getExpression() {
        return this.expression;
    }

    /**
     * An empty list still counts as having elements, because only null is tested.
     */
    private boolean hasElements() {
        return this.elements != null;
    }

    private boolean hasAttribute() {
        return this.attribute != null;
    }

    public static final class Builder {
        private Attribute attribute = null;
        /**
         * The index starts at -1 when setIndex is not called, unlike Check, whose index defaults
         * to 0.
         */
        private int index = -1;
        private BinaryField element = null;
        private ArrayList<BinaryField> elements = null;
        private Expression expression = null;

        public final Builder setAttribute(Attribute attribute) {
            this.attribute = attribute;
            return this;
        }

        public final Builder setIndex(int i) {
            this.index = i;
            return this;
        }

        public final Builder setElement(BinaryField binaryField) {
            this.element = binaryField;
            return this;
        }

        public final Builder setElements(ArrayList<BinaryField> arrayList) {
            this.elements = arrayList;
            return this;
        }

        public final Builder setExpression(Expression expression) {
            this.expression = expression;
            return this;
        }

        public final Query build() {
            return new Query(this);
        }
    }
}
