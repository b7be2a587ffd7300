package com.yh.dunno.providers;

import com.yh.dunno.factories.SelectionQueryFactory;
import com.yh.dunno.helpers.StaticHelper;
import com.yh.dunno.models.Query;
import com.yh.dunno.services.IQueryService;
import com.yh.dunno.uiObjects.SelectionQuery;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

/**
 * Hands out the queries to vote on, one at a time, fetching a new batch from the server when the
 * previous one is used up. Never hands out the same query twice, since the server may offer one
 * again before it has recorded its skip. Blocks, so it must be called off the main thread.
 */
public class SelectionQueryProvider {

    private static final int BATCH_SIZE = 10;

    private final IQueryService queryService;
    private final SelectionQueryFactory selectionQueryFactory;
    private final Queue<Query> queries = new LinkedList<>();
    private final Set<String> handedOutQueryIds = new HashSet<>();

    public SelectionQueryProvider() {
        this.queryService = StaticHelper.injector.getInstance(IQueryService.class);
        this.selectionQueryFactory = new SelectionQueryFactory();
    }

    /**
     * Returns null when the server has no query left that wasn't handed out already. A query
     * that was handed out before, or whose images can't be had, is passed over.
     */
    public synchronized SelectionQuery getNext() {
        if (queries.isEmpty()) {
            queries.addAll(queryService.getSelectionQueries(BATCH_SIZE));
        }
        while (!queries.isEmpty()) {
            Query query = queries.poll();
            if (handedOutQueryIds.contains(query.queriId)) {
                continue;
            }
            SelectionQuery selectionQuery = selectionQueryFactory.Create(query);
            if (selectionQuery != null) {
                handedOutQueryIds.add(query.queriId);
                return selectionQuery;
            }
        }
        return null;
    }
}
