/*
 * Both methods have empty bodies, so every logging call across the package produces no output.
 */
package com.selvito.scanner.core;

public class Logger {

    public static void log(String message) {
    }

    public static void logFormat(String format, Object... args) {
    }

}
