/*
 * Holds a query's id and its votes; toString shows only the id.
 */
package com.yh.dunno.serverObjects;

import java.util.List;

public class QueryResult {

    public String query_id;
    public List<VoteInfo> votes;

    public String toString() {
        return "query " + query_id;
    }


}
