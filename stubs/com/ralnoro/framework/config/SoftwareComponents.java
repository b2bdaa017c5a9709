package com.ralnoro.framework.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the platform's URL generator and configuration services, which cannot be had
 * here: the registered software components and their root URLs come from a map that the
 * Spring configuration sets.
 */
public class SoftwareComponents implements UrlGeneratorInterface, ConfigurationServiceInterface
{

	/** Root URL by software component name. */
	private Map rootUrls = new HashMap();

	public void setRootUrls(Map rootUrls)
	{
		this.rootUrls = rootUrls;
	}

	public String getRootUrl(String softwareComponent)
	{
		return (String) rootUrls.get(softwareComponent);
	}

	public boolean isRegistered(String softwareComponent)
	{
		return rootUrls.containsKey(softwareComponent);
	}
}
