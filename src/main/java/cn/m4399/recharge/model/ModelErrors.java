/*
 * Holds the unchecked exception thrown when a model or page cannot be built from its data.
 */
package cn.m4399.recharge.model;

public class ModelErrors {
    /** A page or model that cannot be built from the data it is given. */
    public static class ModelException extends RuntimeException {
        public ModelException(String message) {
            super(message);
        }
    }
}
