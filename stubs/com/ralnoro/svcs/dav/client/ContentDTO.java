package com.ralnoro.svcs.dav.client;

/**
 * Stand-in for the platform's DAV content item, which cannot be had here: an item's folder
 * path, file name and contents.
 */
public class ContentDTO
{
	private String path;

	private String fileName;

	private byte[] contents;

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getFileName()
	{
		return fileName;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	public byte[] getContents()
	{
		return contents;
	}

	public void setContents(byte[] contents)
	{
		this.contents = contents;
	}
}
