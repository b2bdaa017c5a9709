package com.ralnoro.framework.config;

/**
 * Stand-in for the platform's configuration service, which cannot be had here:
 * only the member that the tag library calls.
 */
public interface ConfigurationServiceInterface
{
	/**
	 * @param softwareComponent Name of a software component.
	 * @return true if the software component is registered in this deployment.
	 */
	boolean isRegistered(String softwareComponent);
}
