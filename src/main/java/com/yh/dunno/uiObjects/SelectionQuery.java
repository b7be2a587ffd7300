/*
 * Pairs a query id with its options; toString shows only the id.
 */
package com.yh.dunno.uiObjects;

import java.util.List;

public class SelectionQuery {
	public String queryId;
	public List<SelectionOption> options;
	
	@Override
	public String toString() {
		return "queryId = " + queryId;
	}
}
