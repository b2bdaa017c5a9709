package com.ralnoro.svcs.authentication.client;

/**
 * Plain stand-in for the sign-in service's security context, which cannot be had here:
 * the signed-in user's name and id.
 */
public class SecurityContext
{
	private final String name;

	private final String id;

	public SecurityContext(String name, String id)
	{
		this.name = name;
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public String getId()
	{
		return id;
	}
}
