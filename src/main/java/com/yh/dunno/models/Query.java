package com.yh.dunno.models;

/**
 * A post of two options. queriId is given by the server; timeMilliseconds is set when it is
 * accepted.
 */
public class Query {

    public String queriId;
    public long timeMilliseconds;
    public Option[] options;

    public Query() {
    }

    public Query(Option[] options) {
        this.options = options;
    }
}
