/*
 * Checks the application tag's output by running it through the JSP tag lifecycle against Spring
 * mock servlet objects. setUp builds a request, session, page context and a root web application
 * context whose beans read from the shared maps and a temporary DAV folder. run() drives one tag
 * use and returns only that use's slice of the response, and the flashvars and divId helpers pull
 * values out of the generated script. Tests change the maps, session or folder between runs, so
 * the next run shows how the tag reacts. ApplicationTag's log4j output is captured so that logged
 * errors can be asserted.
 */
package com.ralnoro.taglib.flex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.framework.config.SoftwareComponents;
import com.ralnoro.svcs.authentication.client.SecurityContext;
import com.ralnoro.svcs.dav.client.FileDAVContentService;
import com.ralnoro.svcs.prefs.client.SASPreferences;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.StaticWebApplicationContext;

/**
 * Drives the tag handlers as a JSP container does, with the stand-ins of stubs/ as the
 * web application's Spring services.
 */
public class ApplicationTagTest
{
	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards, so theme files removed by
	 * one test do not affect others.
	 */
	@Rule
	public TemporaryFolder davRoot = new TemporaryFolder();

	private MockServletContext servletContext;
	private MockHttpServletRequest request;
	private MockHttpServletResponse response;
	private MockPageContext pageContext;
	private StaticWebApplicationContext ac;
	/**
	 * The registered beans keep these same map objects, because their setters assign the
	 * reference. Adding a key here after setUp therefore changes what the tag sees on its next
	 * run.
	 */
	private Map rootUrls;
	private Map preferences;
	private StringWriter log;
	private WriterAppender appender;

	@Before
	public void setUp() throws Exception
	{
		servletContext = new MockServletContext();
		request = new MockHttpServletRequest(servletContext);
		request.setContextPath("/app");
		request.addPreferredLocale(Locale.US);
		// Expected back as the timeoutMaxInactiveInterval flashvar, "1800".
		request.getSession().setMaxInactiveInterval(1800);
		// The tag reads the signed-in user from this session key and fills the username and userid
		// flashvars from it, here alice and 1001.
		request.getSession().setAttribute("waf_security", new SecurityContext("alice", "1001"));
		response = new MockHttpServletResponse();
		pageContext = new MockPageContext(servletContext, request, response);

		rootUrls = new HashMap();
		rootUrls.put("Flex Application Themes", "http://meta/themes");
		rootUrls.put("Theme Designer for Flex", "http://meta/designer");
		rootUrls.put("Help Viewer Meta Config 9.2", "http://meta/help92");
		// One object serves as both the URL generator and the configuration service, so putting a
		// key in rootUrls both registers a component and gives it a root URL.
		SoftwareComponents components = new SoftwareComponents();
		components.setRootUrls(rootUrls);
		preferences = new HashMap();
		SASPreferences prefs = new SASPreferences();
		prefs.setPreferences(preferences);
		// The DAV service resolves an item as root/path/fileName. These files supply the default
		// theme, and the Enabled file turns on the customThemesURI flashvar.
		File themes = davRoot.newFolder("FlexCustomThemes");
		Files.write(new File(themes, "GlobalDefaultTheme").toPath(), "Ocean&Sun".getBytes());
		Files.write(new File(themes, "Enabled").toPath(), "true".getBytes());
		FileDAVContentService dav = new FileDAVContentService();
		dav.setRootFolder(davRoot.getRoot());

		ac = new StaticWebApplicationContext();
		ac.setServletContext(servletContext);
		ac.getBeanFactory().registerSingleton("urlGenerator", components);
		ac.getBeanFactory().registerSingleton("configurationService", components);
		ac.getBeanFactory().registerSingleton("preferences", prefs);
		ac.getBeanFactory().registerSingleton("davContentService", dav);
		// Singletons registered before refresh are then available through getBean. The tag finds
		// the context under the root attribute, as the null-context test shows.
		ac.refresh();
		servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, ac);

		log = new StringWriter();
		// SimpleLayout writes "LEVEL - message", which is why the tests search for "ERROR - ".
		appender = new WriterAppender(new SimpleLayout(), log);
		Logger.getLogger(ApplicationTag.class.getName()).addAppender(appender);
	}

	@After
	public void tearDown()
	{
		// Loggers are global, so without removal each test would leave another appender writing to
		// an old buffer.
		Logger.getLogger(ApplicationTag.class.getName()).removeAppender(appender);
	}

	private ApplicationTag tag(String swf)
	{
		ApplicationTag tag = new ApplicationTag();
		tag.setSwf(swf);
		return tag;
	}

	/** One use of the tag as the container makes it; returns what it wrote. */
	private String run(ApplicationTag tag) throws JspException
	{
		// The mock response accumulates across runs in one test, so the length before the run
		// marks where this run's output starts.
		int start = response.getContentAsByteArray().length;
		tag.setPageContext(pageContext);
		tag.setParent(null);
		tag.doStartTag();
		tag.doEndTag();
		// doFinally is where the tag clears per-use input, as the reuse test shows. Leaving it out
		// would leak parameters and flashvars into the next run.
		tag.doFinally();
		return new String(response.getContentAsByteArray()).substring(start);
	}

	/** The flashvars of params.flashvars, unescaped. */
	private static Map flashvars(String out)
	{
		// Takes the quoted string assigned to params.flashvars in the script. The test fails if
		// none was written.
		Matcher m = Pattern.compile("params\\.flashvars = \"(.*)\";").matcher(out);
		assertTrue(out, m.find());
		Map map = new HashMap();
		for (String pair : m.group(1).split("\\\\u0026"))
		{
			// Splits at the first '=' only, so "b=x=y" yields key b and value "x=y".
			int i = pair.indexOf('=');
			map.put(pair.substring(0, i), pair.substring(i + 1));
		}
		return map;
	}

	private static String divId(String out)
	{
		// The fallback div is hidden and its id is "flashContent" plus digits.
		Matcher m = Pattern.compile("<div id=\"(flashContent\\d+)\" style=\"display:none\">").matcher(out);
		assertTrue(out, m.find());
		return m.group(1);
	}

	@Test
	public void embedWritesLoaderStylesFallbackScriptAndNoscript() throws Exception
	{
		String out = run(tag("Main"));
		String div = divId(out);
		// The base path defaults to the request's context path, "/app". The defaults are a 100%
		// size, player version 10.0.32 and an install swf under the base path.
		assertTrue(out.contains("src=\"/app/scripts/swfobject.js\""));
		assertTrue(out.contains("<link rel=\"shortcut icon\" href=\"/app/images/favicon.ico\"/>"));
		assertTrue(out.contains("background-color: #ffffff}"));
		// A missing ".swf" is appended ("Main" becomes "Main.swf"). The last argument calls a
		// function named after the div id.
		assertTrue(out.contains("swfobject.embedSWF(\"Main.swf\", \"" + div + "\",\"100%\",\"100%\",\"10.0.32\","
				+ "\"/app/expressInstall.swf\",false, params, attributes, showDiv_" + div + "());"));
		assertTrue(out.contains("attributes.id = \"Main\";"));
		assertTrue(out.contains("<noscript>"));
		assertTrue(out.contains("<param name=\"movie\" value=\"Main.swf\" />"));
		// A second use gets a different div id, so two embeds on one page do not clash.
		assertNotEquals(div, divId(run(tag("Main"))));

		// A name that already ends in ".swf" is not extended again. baseSwfPath prefixes the swf,
		// and basePath replaces the context path for scripts and the install swf.
		ApplicationTag tag = tag("Main.swf");
		tag.setWriteFavicon(false);
		tag.setWriteGlobalStyles(false);
		tag.setBasePath("/base");
		tag.setBaseSwfPath("flex/");
		tag.setApplication("App");
		tag.setWidth("800");
		tag.setHeight("600");
		tag.setBgColor("#000000");
		tag.setVersionMajor(11);
		tag.setVersionMinor(2);
		tag.setVersionRevision(5);
		tag.setExpressInstallSwf("install.swf");
		out = run(tag);
		div = divId(out);
		assertFalse(out.contains("favicon"));
		assertFalse(out.contains("<style"));
		assertTrue(out.contains("src=\"/base/scripts/swfobject.js\""));
		assertTrue(out.contains("swfobject.embedSWF(\"flex/Main.swf\", \"" + div + "\",\"800\",\"600\",\"11.2.5\","
				+ "\"/base/install.swf\","));
		assertTrue(out.contains("params.bgcolor = \"#000000\";"));
		assertTrue(out.contains("attributes.name = \"App\";"));
		assertTrue(out.contains("width=\"800\" height=\"600\" id=\"App\">"));
	}

	@Test
	public void withoutSwfNothingPastTheHeadersIsWrittenAndTheErrorIsLogged() throws Exception
	{
		// With no swf the body is empty, but the no-cache headers are already set and an error is
		// logged.
		assertEquals("", run(tag(null)));
		assertEquals("no-cache", response.getHeader("Pragma"));
		assertTrue(log.toString(), log.toString().contains("ERROR - "));
	}

	@Test
	public void noCacheHeadersAreSetUnlessTurnedOff() throws Exception
	{
		run(tag("Main"));
		assertEquals("no-cache,no-store,must-revalidate", response.getHeader("Cache-Control"));
		assertEquals("no-cache", response.getHeader("Pragma"));
		// The Expires header is the epoch, 0 ms.
		assertEquals(0L, response.getDateHeader("Expires"));

		// A fresh response and page context make sure the first run's headers do not count toward
		// the empty-header check.
		response = new MockHttpServletResponse();
		pageContext = new MockPageContext(servletContext, request, response);
		ApplicationTag tag = tag("Main");
		tag.setWriteNoCacheHeaders(false);
		run(tag);
		assertTrue(response.getHeaderNames().isEmpty());
	}

	@Test
	public void flashvarsAreParsedEscapedAndCompletedFromRequestAndSession() throws Exception
	{
		ApplicationTag tag = tag("Main");
		// This covers a value containing '=', a key without '=' (which gets ""), characters that
		// need escaping, and a userid that overrides the session's 1001.
		tag.setFlashvars("a=1&b=x=y&c&q=<\"'>&userid=42");
		String out = run(tag);
		Map vars = flashvars(out);
		assertEquals("1", vars.get("a"));
		assertEquals("x=y", vars.get("b"));
		assertEquals("", vars.get("c"));
		assertEquals("\\u003c\\\"\\'\\u003e", vars.get("q"));
		assertTrue(out.contains("q=&lt;&quot;&#39;&gt;"));
		assertEquals("en_US", vars.get("locale"));
		assertEquals("/app", vars.get("contextPath"));
		assertEquals("1800", vars.get("timeoutMaxInactiveInterval"));
		// Platform values are URL-encoded: "/app/Timeout.jsp" becomes %2Fapp%2FTimeout.jsp.
		assertEquals("%2Fapp%2FTimeout.jsp", vars.get("timeoutURL"));
		assertEquals("alice", vars.get("username"));
		assertEquals("42", vars.get("userid"));

		request.getSession().setAttribute("waf_security", new SecurityContext("Smith & Co=1+1%", "7"));
		// Form encoding turns a space into +, '&' into %26, '=' into %3D, '+' into %2B and '%'
		// into %25.
		assertEquals("Smith+%26+Co%3D1%2B1%25", flashvars(run(tag("Main"))).get("username"));

		// With no security context in the session, neither user flashvar is written at all, rather
		// than written empty.
		request.getSession().removeAttribute("waf_security");
		vars = flashvars(run(tag("Main")));
		assertFalse(vars.containsKey("username"));
		assertFalse(vars.containsKey("userid"));
	}

	@Test
	public void platformFlashvarsComeFromTheSpringServices() throws Exception
	{
		Map vars = flashvars(run(tag("Main")));
		// The theme comes from the DAV file "Ocean&Sun". Each URI flashvar comes from a root URL,
		// and customThemesURI adds "/CustomThemeDavServlet" to the theme designer's URL.
		assertEquals("Ocean%26Sun", vars.get("theme"));
		assertEquals("http%3A%2F%2Fmeta%2Fthemes", vars.get("themesURI"));
		assertEquals("http%3A%2F%2Fmeta%2Fhelp92", vars.get("webdocBaseURL"));
		assertEquals("http%3A%2F%2Fmeta%2Fdesigner%2FCustomThemeDavServlet", vars.get("customThemesURI"));

		// After the preference is set and the Enabled file is deleted, the theme comes from the
		// preference and customThemesURI is dropped. Once the 9.3 help component is registered,
		// webdocBaseURL uses it instead of 9.2.
		preferences.put("Flex.Theme.Default", "Sky=Blue");
		rootUrls.put("Help Viewer for Midtier App 9.3", "http://meta/help93");
		new File(davRoot.getRoot(), "FlexCustomThemes/Enabled").delete();
		vars = flashvars(run(tag("Main")));
		assertEquals("Sky%3DBlue", vars.get("theme"));
		assertEquals("http%3A%2F%2Fmeta%2Fhelp93", vars.get("webdocBaseURL"));
		assertFalse(vars.containsKey("customThemesURI"));

		ApplicationTag tag = tag("Main");
		// Values given in the tag's own flashvars win over those from the services.
		tag.setFlashvars("theme=Mine&themesURI=mine");
		vars = flashvars(run(tag));
		assertEquals("Mine", vars.get("theme"));
		assertEquals("mine", vars.get("themesURI"));
	}

	@Test
	public void withoutSpringContextOrABeanThePageIsStillWrittenAndTheErrorLogged() throws Exception
	{
		// Without a Spring context the page and the session flashvars are still written, but every
		// service-backed flashvar is left out.
		servletContext.removeAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);
		String out = run(tag("Main"));
		Map vars = flashvars(out);
		assertTrue(out.contains("</noscript>"));
		assertEquals("alice", vars.get("username"));
		assertFalse(vars.containsKey("themesURI"));
		assertFalse(vars.containsKey("theme"));
		assertTrue(log.toString().contains("ERROR - Spring ApplicationContext is null"));

		// With only the URL generator bean, the root-URL flashvars still appear. The theme and
		// customThemesURI are left out, and the missing DAV bean is logged.
		StaticWebApplicationContext partial = new StaticWebApplicationContext();
		partial.getBeanFactory().registerSingleton("urlGenerator", ac.getBean("urlGenerator"));
		partial.refresh();
		servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, partial);
		// Clears the earlier error so that the next assertion sees only this run's log.
		log.getBuffer().setLength(0);
		vars = flashvars(run(tag("Main")));
		assertEquals("http%3A%2F%2Fmeta%2Fthemes", vars.get("themesURI"));
		assertEquals("http%3A%2F%2Fmeta%2Fhelp92", vars.get("webdocBaseURL"));
		assertFalse(vars.containsKey("theme"));
		assertFalse(vars.containsKey("customThemesURI"));
		assertTrue(log.toString().contains("ERROR - No bean named 'davContentService'"));
	}

	@Test
	public void nestedAttributeIsQuotedUnlessTurnedOffAndRefusedElsewhere() throws Exception
	{
		ApplicationTag tag = tag("Main");
		tag.setPageContext(pageContext);
		tag.doStartTag();
		AttributeTag quoted = new AttributeTag();
		quoted.setPageContext(pageContext);
		quoted.setParent(tag);
		quoted.setName("allowFullScreen");
		quoted.setValue("true");
		quoted.doEndTag();
		AttributeTag raw = new AttributeTag();
		raw.setPageContext(pageContext);
		raw.setParent(tag);
		raw.setName("tabIndex");
		raw.setValue("1");
		// Attributes are written quoted by default; with quote off the value goes into the script
		// as is, "tabIndex = 1".
		raw.setQuote(false);
		raw.doEndTag();
		tag.doEndTag();
		String out = response.getContentAsString();
		assertTrue(out.contains("attributes.allowFullScreen = \"true\";"));
		assertTrue(out.contains("attributes.tabIndex = 1;"));

		// An attribute tag is refused both with no parent and when an intermediate tag sits
		// between it and the application tag.
		TagSupport between = new TagSupport();
		between.setParent(tag);
		for (javax.servlet.jsp.tagext.Tag parent : new javax.servlet.jsp.tagext.Tag[] {null, between})
		{
			AttributeTag misplaced = new AttributeTag();
			misplaced.setParent(parent);
			try
			{
				misplaced.doEndTag();
				fail();
			}
			catch (JspException e)
			{
				assertEquals("attribute must be nested within application.", e.getMessage());
			}
		}
	}

	@Test
	public void publicCallsAddParametersAttributesAndFlashvars() throws Exception
	{
		ApplicationTag tag = tag("Main");
		tag.setPageContext(pageContext);
		tag.doStartTag();
		tag.addParameter("wmode", "\"opaque\"");
		tag.addParameter("scale", "noscale");
		tag.addAttribute("styleclass", "\"flex\"");
		tag.appendFlashvars("extra", "1");
		tag.doEndTag();
		String out = response.getContentAsString();
		assertTrue(out.contains("params.wmode = \"opaque\";"));
		assertTrue(out.contains("params.scale = noscale;"));
		// Splitting with limit -1 and subtracting one counts the matches. Each parameter's param
		// element is expected exactly twice, with its value unquoted there though quoted in the
		// script.
		assertEquals(2, out.split("<param name=\"wmode\" value=\"opaque\" />", -1).length - 1);
		assertEquals(2, out.split("<param name=\"scale\" value=\"noscale\" />", -1).length - 1);
		assertTrue(out.contains("attributes.styleclass = \"flex\";"));
		assertEquals("1", flashvars(out).get("extra"));
	}

	@Test
	public void textsComeFromTheBundleWithThePlayerVersion() throws Exception
	{
		ApplicationTag tag = tag("Main");
		tag.setVersionMajor(9);
		String out = run(tag);
		String noFlash = RB.getStringResource("ApplicationTag.", "noFlash.txt", Locale.US);
		String noScript = RB.getStringResource("ApplicationTag.", "noScript.txt", Locale.US);
		// Bundle texts take the player version at {0}, and the test mimics MessageFormat by
		// turning '' into '. Major 9 with the default minor and revision gives "9.0.32".
		assertTrue(noFlash.contains("{0}") && noScript.contains("{0}"));
		assertTrue(out.contains(noFlash.replace("{0}", "9.0.32").replace("''", "'")));
		assertTrue(out.contains(noScript.replace("{0}", "9.0.32").replace("''", "'")));
		assertTrue(out.contains(">" + RB.getStringResource("ApplicationTag.", "getFlash.txt", Locale.US) + "</a>"));
	}

	@Test
	public void reuseClearsCollectedInputAndReleaseRestoresDefaults() throws Exception
	{
		ApplicationTag tag = tag("Main");
		tag.setWidth("800");
		tag.setPageContext(pageContext);
		tag.doStartTag();
		tag.addParameter("wmode", "\"opaque\"");
		tag.addAttribute("styleclass", "\"flex\"");
		tag.appendFlashvars("extra", "1");
		tag.doEndTag();
		// After doFinally, a rerun keeps the set attributes (swf, width) but drops the added
		// parameters, attributes and flashvars.
		tag.doFinally();

		String out = run(tag);
		assertFalse(out.contains("wmode"));
		assertFalse(out.contains("styleclass"));
		assertFalse(flashvars(out).containsKey("extra"));
		assertTrue(out.contains("\"Main.swf\""));
		assertTrue(out.contains("\"800\""));

		// release restores the defaults, including a null swf, so the next run writes nothing
		// until swf is set again.
		tag.release();
		assertEquals("", run(tag));
		tag.setSwf("Main");
		out = run(tag);
		assertTrue(out.contains("\"100%\",\"100%\""));
		assertNull(flashvars(out).get("extra"));
	}
}
