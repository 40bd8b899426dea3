package com.zallanex.smgl;

public class SmglExceptionHandler implements Thread.UncaughtExceptionHandler {
    @Override
    public void uncaughtException(Thread thread, Throwable u) {
    }
}
