package com.yh.dunno.models;

/**
 * One log line sent to the server. modules is a LogModule bit field.
 */
public class LogItem {

    public String severity;
    public String message;
    public String details;
    public long modules;

    public LogItem(String severity, String message, String details, long modules) {
        this.severity = severity;
        this.message = message;
        this.details = details;
        this.modules = modules;
    }
}
