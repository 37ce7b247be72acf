/*
 * Holds one comparison: an operator string, a left and a right operand, an optional class name and
 * an extras object for unrecognized JSON keys. ConditionEvaluator.parseExpression builds it
 * through Builder, and evaluate reads the operator and the operands. Only the left operand can be
 * changed after construction, through its public setter, because the other setters are private.
 */
package com.wellevel.mxp.module.comm.model;

public final class Expression {
    private Object extras;
    /**
     * Operands are plain Objects; evaluate accepts a String, which is a stored message name or a
     * literal, or a BinaryField, and returns false for anything else.
     */
    private Object leftOperand;
    private Object rightOperand;
    private String operator = null;
    private String className = null;

    public static final class Builder {
        /**
         * className has no explicit initializer, but as an object field it still starts as null,
         * like the other builder fields.
         */
        private String className;
        private String operator = null;
        private Object leftOperand = null;
        private Object rightOperand = null;
        private Object extras = null;

        public final Builder setOperator(String str) {
            this.operator = str;
            return this;
        }

        public final Builder setLeftOperand(Object obj) {
            this.leftOperand = obj;
            return this;
        }

        public final Builder setRightOperand(Object obj) {
            this.rightOperand = obj;
            return this;
        }

        public final Builder setClassName(String str) {
            this.className = str;
            return this;
        }

        public final Builder setExtras(Object obj) {
            this.extras = obj;
            return this;
        }

        public final Expression build() {
            return new Expression(this);
        }
    }

    public final String getOperator() {
        return this.operator;
    }

    private void setOperator(String operator) {
        this.operator = operator;
    }

    public final Object getLeftOperand() {
        return this.leftOperand;
    }

    public final void setLeftOperand(Object obj) {
        this.leftOperand = obj;
    }

    public final Object getRightOperand() {
        return this.rightOperand;
    }

    private void setRightOperand(Object obj) {
        this.rightOperand = obj;
    }

    public final String getClassName() {
        return this.className;
    }

    private void setClassName(String str) {
        this.className = str;
    }

    public final Object getExtras() {
        return this.extras;
    }

    private void setExtras(Object obj) {
        this.extras = obj;
    }

    private Expression(Builder builder) {
        this.operator = builder.operator;
        this.leftOperand = builder.leftOperand;
        this.rightOperand = builder.rightOperand;
        this.className = builder.className;
        this.extras = builder.extras;
    }
}
