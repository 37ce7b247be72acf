/*
 * Describes one field of a binary message: where its bytes start, how long it is and how to read
 * them, plus optional metadata such as an attribute, a valid range, a label, a fallback value and
 * nested child fields. Instances come only from Builder, because the constructor is private, and
 * the builder's defaults fill in type, charset, byte order and offset. ConditionEvaluator reads
 * the name, offset, value and charset to cut a byte slice and turn it into a String.
 */
package com.wellevel.mxp.module.comm.model;

import java.util.ArrayList;

public final class BinaryField {
    private Attribute attribute;
    private ArrayList<BinaryField> children;
    /**
     * Charset name passed to new String when the field's bytes are read as text; a name Java does
     * not recognize raises UnsupportedEncodingException.
     */
    private String charset;
    private String byteOrder;
    private ExpressionPair range;
    private String label;
    private Object fallback;
    private String name;
    /**
     * Start index of the field within its source byte array, 0 unless set. For a left operand, the
     * evaluator adds the length to it and gives false when the sum passes the end of the array.
     */
    private int offset;
    /**
     * Holds the field length for the evaluator, either an Integer or a String naming a stored
     * message whose decoded value is the length; any other value makes a condition using this
     * field false.
     */
    private Object value;
    private String type;

    private void setName(String str) {
        this.name = str;
    }

    private void setOffset(int i) {
        this.offset = i;
    }

    private void setValue(Object obj) {
        this.value = obj;
    }

    private void setAttribute(Attribute attribute) {
        this.attribute = attribute;
    }

    private void setType(String str) {
        this.type = str;
    }

    private void setCharset(String str) {
        this.charset = str;
    }

    private void setByteOrder(String str) {
        this.byteOrder = str;
    }

    private void setRange(ExpressionPair expressionPair) {
        this.range = expressionPair;
    }

    private void setLabel(String str) {
        this.label = str;
    }

    private void setFallback(Object obj) {
        this.fallback = obj;
    }

    private void setChildren(ArrayList<BinaryField> arrayList) {
        this.children = arrayList;
    }

    private BinaryField(Builder builder) {
        this.name = builder.name;
        this.type = builder.type;
        this.value = builder.value;
        this.attribute = builder.attribute;
        this.charset = builder.charset;
        this.byteOrder = builder.byteOrder;
        this.range = builder.range;
        this.label = builder.label;
        this.fallback = builder.fallback;
        // The children list is stored by reference, so later changes to the list given to the
        // builder show through getChildren.
        this.children = builder.children;
        this.offset = builder.offset;
    }

    public final int getOffset() {
        return this.offset;
    }

    public final String getName() {
        return this.name;
    }

    public final String getType() {
        return this.type;
    }

    public final Object getValue() {
        return this.value;
    }

    public final Attribute getAttribute() {
        return this.attribute;
    }

    public final String getCharset() {
        return this.charset;
    }

    public final String getByteOrder() {
        return this.byteOrder;
    }

    public final ExpressionPair getRange() {
        return this.range;
    }

    public final String getLabel() {
        return this.label;
    }

    public final Object getFallback() {
        return this.fallback;
    }

    public final ArrayList<BinaryField> getChildren() {
        return this.children;
    }

    public static final class Builder {
        /**
         * Defaults are type byteArray, charset UTF-8, byte order big and offset 0; every other
         * property stays null until its setter is called.
         */
        private String name = null;
        private Object value = null;
        private Attribute attribute = null;
        private int offset = 0;
        private String type = "byteArray";
        private String charset = "UTF-8";
        private String byteOrder = "big";
        private ExpressionPair range = null;
        private String label = null;
        private Object fallback = null;
        private ArrayList<BinaryField> children = null;

        public final Builder setName(String str) {
            this.name = str;
            return this;
        }

        public final Builder setType(String str) {
            this.type = str;
            return this;
        }

        public final Builder setValue(Object obj) {
            this.value = obj;
            return this;
        }

        public final Builder setAttribute(Attribute attribute) {
            this.attribute = attribute;
            return this;
        }

        public final Builder setCharset(String str) {
            this.charset = str;
            return this;
        }

        public final Builder setByteOrder(String str) {
            this.byteOrder = str;
            return this;
        }

        public final Builder setRange(ExpressionPair expressionPair) {
            this.range = expressionPair;
            return this;
        }

        public final Builder setLabel(String str) {
            this.label = str;
            return this;
        }

        public final Builder setFallback(Object obj) {
            this.fallback = obj;
            return this;
        }

        public final Builder setChildren(ArrayList<BinaryField> arrayList) {
            this.children = arrayList;
            return this;
        }

        public final Builder setOffset(int i) {
            this.offset = i;
            return this;
        }

        public final BinaryField build() {
            return new BinaryField(this);
        }
    }
}
