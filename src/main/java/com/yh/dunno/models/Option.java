package com.yh.dunno.models;

/**
 * One option of a query: its image's resource id and the votes it got.
 */
public class Option {

    public String resourceId;
    public int votes;

    public Option() {
    }

    public Option(String resourceId) {
        this.resourceId = resourceId;
    }
}
