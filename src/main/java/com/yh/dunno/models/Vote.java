package com.yh.dunno.models;

/**
 * A vote for one option of a query, with how often the user tapped the image before voting.
 */
public class Vote {

    public String queryId;
    public String optionId;
    public int imageClickCount;

    public Vote(String queryId, String optionId) {
        this.queryId = queryId;
        this.optionId = optionId;
    }
}
