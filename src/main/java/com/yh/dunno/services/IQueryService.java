/*
 * Declares adding, updating, deleting and fetching queries by id, two listings, and Event
 * accessors typed by Query and by String.
 */
package com.yh.dunno.services;

import com.yh.dunno.events.Event;
import com.yh.dunno.models.Query;

import java.util.List;

public interface IQueryService {
    String add(Query query);
    boolean update(Query query);
    boolean delete(String queryId);
    Query get(String queryId);
    List<Query> getSelectionQueries(int count);
    List<Query> getUserQueries();
    Event<Query> queryAddedEvent();
    Event<String> queryRemovedEvent();

}
