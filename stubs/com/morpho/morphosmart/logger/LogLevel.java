// Stand-in for the vendor's log levels.
package com.morpho.morphosmart.logger;

public enum LogLevel {
    INFO, ERROR
}
