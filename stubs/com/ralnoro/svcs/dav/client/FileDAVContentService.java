package com.ralnoro.svcs.dav.client;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stand-in for the platform's DAV content service, which cannot be had here: the items are
 * files under a root folder that the Spring configuration names.
 */
public class FileDAVContentService implements DAVContentServiceInterface
{

	/** Folder that holds the items. */
	private File rootFolder;

	public void setRootFolder(File rootFolder)
	{
		this.rootFolder = rootFolder;
	}

	public boolean contentExists(ContentDTO content)
	{
		return file(content).isFile();
	}

	public ContentDTO getItem(ContentDTO content) throws IOException
	{
		ContentDTO item = new ContentDTO();
		item.setPath(content.getPath());
		item.setFileName(content.getFileName());
		item.setContents(Files.readAllBytes(file(content).toPath()));
		return item;
	}

	private File file(ContentDTO content)
	{
		return new File(new File(rootFolder, content.getPath()), content.getFileName());
	}
}
