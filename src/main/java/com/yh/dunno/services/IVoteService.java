/*
 * Declares skipping a query, voting with an image click count, and fetching a query's votes.
 */
package com.yh.dunno.services;

import com.yh.dunno.serverObjects.QueryResult;

public interface IVoteService {
    boolean skip(String queryId);
    boolean vote(String queryId, String optionId, int imageClickCount);
    QueryResult getVotes(final String queryId);
}
