/*
 * Measures wall-clock milliseconds since creation or the last reset or lap; lap prints the elapsed
 * time as "name:15ms" and restarts the count.
 */
package com.zaldador.decoder;

public class Stopwatch {
    private long startTime = System.currentTimeMillis();

    private Stopwatch() {
    }

    public static Stopwatch start() {
        return new Stopwatch();
    }

    public long elapsedMillis() {
        return System.currentTimeMillis() - startTime;
    }

    public void printElapsed(String name) {
        System.out.println(String.format("%s:%sms", name, elapsedMillis()));
    }

    public void lap(String name) {
        printElapsed(name);
        startTime = System.currentTimeMillis();
    }

    public void reset() {
        startTime = System.currentTimeMillis();
    }
}
