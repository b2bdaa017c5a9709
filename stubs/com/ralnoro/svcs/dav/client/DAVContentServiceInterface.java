package com.ralnoro.svcs.dav.client;

import java.io.IOException;

/**
 * Stand-in for the platform's DAV content service, which cannot be had here:
 * only the members that the tag library calls.
 */
public interface DAVContentServiceInterface
{
	/**
	 * @param content Item named by its path and file name.
	 * @return true if the item exists.
	 */
	boolean contentExists(ContentDTO content);

	/**
	 * @param content Item named by its path and file name.
	 * @return The item with its contents.
	 */
	ContentDTO getItem(ContentDTO content) throws IOException;
}
