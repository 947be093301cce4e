/*
 * Unchecked exception that conversion code throws to report a failure, with a message and
 * optionally the underlying cause.
 */
package org.zallero.converter;

/**
 * 转换过程中的通用异常（非受检）。
 */
public class GeneralConvertException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public GeneralConvertException(String message) {
        super(message);
    }

    public GeneralConvertException(String message, Throwable cause) {
        super(message, cause);
    }
}
