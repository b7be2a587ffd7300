/*
 * Turns a Query into a SelectionQuery for display, fetching each option's bytes from the injected
 * IResourceService and decoding them into a bitmap. Any resource that cannot be fetched makes the
 * whole result null.
 */
package com.yh.dunno.factories;

import android.graphics.BitmapFactory;

import com.yh.dunno.helpers.LogHelper;
import com.yh.dunno.helpers.StaticHelper;
import com.yh.dunno.models.Option;
import com.yh.dunno.models.Query;
import com.yh.dunno.services.IResourceService;
import com.yh.dunno.uiObjects.SelectionOption;
import com.yh.dunno.uiObjects.SelectionQuery;

import java.util.ArrayList;

public class SelectionQueryFactory {
    private IResourceService resourceService;

    public SelectionQueryFactory()
    {
        // Resolved through StaticHelper.injector, which must be set up before this factory is
        // constructed.
        this.resourceService = StaticHelper.injector.getInstance(IResourceService.class);
    }

    public SelectionQuery Create(Query query) {
        // A null query gives null, the same result as a failed resource lookup.
        if (query == null) return null;

        SelectionQuery selectionQuery = new SelectionQuery();
        selectionQuery.queryId = query.queriId;
        selectionQuery.options = new ArrayList<>();
        // Options keep the order they have in the query.
        for (Option option : query.options) {
            SelectionOption selectionOption = new SelectionOption();
            // The UI option's id is the resource id itself.
            selectionOption.optionId = option.resourceId;
            byte[] optionResourceBytes = resourceService.get(option.resourceId);
            if (optionResourceBytes == null) {
                // a single missing resource fails the whole query
                LogHelper.error("SelectionQueryFactory.Create: can't retrieve resource " + option.resourceId
                        + " for query " + query.queriId, null);
                return null;
            }

            // decodeByteArray returns null for bytes it cannot decode; that option is still added,
            // with a null bitmap.
            selectionOption.resource = BitmapFactory.decodeByteArray(optionResourceBytes, 0, optionResourceBytes.length);
            selectionQuery.options.add(selectionOption);
        }

        return selectionQuery;
    }
}
