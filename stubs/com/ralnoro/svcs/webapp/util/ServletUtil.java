package com.ralnoro.svcs.webapp.util;

import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in for the platform's web application utilities, which cannot be had here:
 * only the member that the tag library calls.
 */
public class ServletUtil
{

	/** The web application's timeout page, under its context path. */
	private static final String TIMEOUT_PAGE = "/Timeout.jsp";

	/**
	 * @param request The current request.
	 * @return The URL of the web application's timeout page, e.g. '/app/Timeout.jsp'.
	 */
	public static String getTimeoutUrl(HttpServletRequest request)
	{
		return request.getContextPath() + TIMEOUT_PAGE;
	}
}
