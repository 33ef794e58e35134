package com.obmenia.lenzofleet.core.client;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of resources as a service returns it: the items of the page, the total the server
 * reports for all pages and whether a next page exists. Items are never null; a page without
 * results holds an empty list.
 *
 * @param <E> type of the resources
 */
public class PageIterator<E> {

	private List<E> items = new ArrayList<E>();

	private int total;

	private boolean has_next;

	public List<E> getItems() {
		return items;
	}

	public void setItems(List<E> items) {
		this.items = items != null ? items : new ArrayList<E>();
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public void setHas_next(boolean has_next) {
		this.has_next = has_next;
	}
}
