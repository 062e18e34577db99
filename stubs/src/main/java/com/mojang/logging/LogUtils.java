// Stand-in for Mojang's logging helper: a caller-named slf4j-simple logger, taken directly so it prints under exec:java too.
package com.mojang.logging;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.slf4j.simple.SimpleLoggerFactory;

public final class LogUtils {
    private static final ILoggerFactory FACTORY = new SimpleLoggerFactory();

    private LogUtils() {}

    public static Logger getLogger() {
        return FACTORY.getLogger(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass().getName());
    }
}
