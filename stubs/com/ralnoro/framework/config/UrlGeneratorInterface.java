package com.ralnoro.framework.config;

/**
 * Stand-in for the platform's URL generator service, which cannot be had here:
 * only the member that the tag library calls.
 */
public interface UrlGeneratorInterface
{
	/**
	 * @param softwareComponent Name of a software component, e.g. 'Flex Application Themes'.
	 * @return The root URL of the software component, or null if it has none.
	 */
	String getRootUrl(String softwareComponent);
}
