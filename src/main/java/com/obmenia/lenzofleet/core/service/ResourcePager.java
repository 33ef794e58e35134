package com.obmenia.lenzofleet.core.service;

import com.obmenia.lenzofleet.core.client.NoSuchPageException;
import com.obmenia.lenzofleet.core.client.PageIterator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class provides an iterator over a set of resources.
 *
 */
public abstract class ResourcePager<E> {

	/**
	 * Resources
	 */
	protected final Map<Object, E> resources = new LinkedHashMap<Object, E>();

	/**
	 * Total of all data
	 */
	protected int total;

	/**
	 * Number of iterations
	 */
	protected int count = 0, oldSize = 0;

	/**
	 * Page offset
	 */
	protected int page = 0;

	/**
	 * False until clear() or reset() sets it true.
	 */
	protected boolean hasMore;

	/**
	 * Reset the pager state
	 *
	 * This calls {@link #clear()}
	 *
	 * @return this pager
	 */
	public ResourcePager<E> reset() {
		return clear();
	}


	/**
	 * Clear state of this pager
	 *
	 * @return this pager
	 */
	public ResourcePager<E> clear() {
		page = 0;
		count = 0;
		oldSize = 0;
		resources.clear();
		hasMore = true;

		return this;
	}

	/**
	 * Get create the earliest iteration over resources
	 *
	 * @param offset
	 * @return pageIterator
	 */
	public abstract PageIterator<E> createIterator(long offset) throws Exception;

	/**
	 * Register a resource in the internal list
	 *
	 * @param resource
	 * @return registered resource
	 */
	protected E register(final E resource) {
		return resource;
	}

	/**
	 * Get the size of current resources
	 *
	 * @return the size of the current resources
	 *
	 */
	public int size() {
		return resources.size();
	}

	/**
	 * Get resources
	 *
	 * @return list of resources
	 */
	public List<E> getResources() {
		return new ArrayList<E>(resources.values());
	}

	/**
	 * Use to fetch the id of resource
	 *
	 * @param resource
	 * @return id of resource
	 */
	protected abstract Object getId(E resource);

	/**
	 * Advance to the next page
	 *
	 * @return true if more items were retrieved, false otherwise
	 */
	public boolean next() throws Exception {

		// count counts consecutive calls where the size did not grow. After clear(), the first
		// call already makes it 1, so two pages that add nothing end paging on the third call.
		int size = size();
		if (size == oldSize) {
			count++;
		} else {
			count = 0;
		}
		oldSize = size;
		// Stop after repeated pages that added nothing
		if (count > 2) {
			hasMore = false;
			return hasMore;
		}


		// Incremented before fetching, so the first page requested is 1.
		page++;
		final PageIterator<E> iterator = createIterator(page);
		if (iterator == null) throw new IOException("Network not available");
		total = iterator.getTotal();
		try {
			for (final E resource : iterator.getItems()) {
				// getId must return a Long, or this cast throws. An id already present replaces
				// the old value but keeps its original position.
				long id = (Long) getId(resource);
				resources.put(id, resource);
			}

		} catch (final NoSuchPageException e) {
			// hasMore is cleared before the underlying cause is rethrown to the caller.
			hasMore = false;
			throw (Exception)e.getCause();
		}

		// More remains while fewer distinct items are held than the reported total. For example,
		// total 45 with 40 held gives true.
		hasMore = total > (size());

		return hasMore;
	}

	public boolean hasMore(){
		return hasMore;
	}
}
