/*
 * Unchecked exception that carries only a message; assertAccessException throws it whenever the
 * given condition is true.
 */
package com.syvono.server.common;

public class McException extends RuntimeException {

    public McException(String message){
        super(message);
    }

    /**
     * 条件成立时抛出异常
     */
    public static void assertAccessException(boolean condition, String message){
        if (condition){
            throw new McException(message);
        }
    }
}
