package com.ralnoro.taglib.flex;

import com.ralnoro.framework.config.ConfigurationServiceInterface;
import com.ralnoro.framework.config.UrlGeneratorInterface;
import com.ralnoro.svcs.authentication.client.SecurityContext;
import com.ralnoro.svcs.dav.client.ContentDTO;
import com.ralnoro.svcs.dav.client.DAVContentServiceInterface;
import com.ralnoro.svcs.prefs.client.SASPreferences;
import com.ralnoro.svcs.webapp.util.ServletUtil;

import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.TryCatchFinally;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * JSP Tag that outputs necessary HTML and JavaScript, using the SWFObject
 * library, to embed an Adobe Flash/Flex application in a JSP page. Upon
 * embedding the Flash application, variables are passed in to the application
 * as "FlashVars". A number of FlashVars are automatically set in this tag
 * handler. These are
 * 
 * 1. locale: The locale as reported by the webapp.
 * 2. contextPath: The context path of the HttpRequest object
 * 3. timeoutMaxInactiveInterval: The maximum inactive interval in seconds as reported by the session.
 * 4. timeoutURL: The relative URL to the Timeout page in the webapp.
 * 5. username: The name of the authenticated user  as reported by the security context in the session.
 * 6. userid: The ID of the authenticated user as reported by the security context in the session.
 * 7. customThemesURI: The URL of the Theme Designer Servlet in Metadata Server if custom themes are enabled
 *    by the presence of this property within DAV: "FlexCustomThemes/Enabled".
 * 8. themesURI: The URL to the "Flex Application Themes" software component in Metadata Server.
 * 
 * Any flashvars already supplied to this tag will override those set in this tag handler.
 * 
 * If attribute 'writeNoCacheHeaders' is set to true, no-cache headers will be inserted
 * in the response.
 *  
 * This class also implements the {@link TryCatchFinally} interface so that it can manage its own state
 * between uses.
 * 
 */
public class ApplicationTag extends BodyTagSupport implements TryCatchFinally
{

	/** Key used for locating resource bundle */
	private static final String RB_KEY = "ApplicationTag.";
	
	/** FlashVar name for applicationName. */
	public static final String APPLICATION_NAME_FLASHVAR       = "applicationName";
	
	/** FlashVar name for contextPath. */
	public static final String CONTEXT_PATH_FLASHVAR           = "contextPath";
	
	/** FlashVar name for customThemesURI. */
	public static final String CUSTOM_THEMES_URI_FLASHVAR      = "customThemesURI";
	
	/** FlashVar name for locale. */
	public static final String LOCALE_FLASHVAR                 = "locale";
	
	/** FlashVar name for timeoutMaxInactiveInterval. */
	public static final String MAX_INACTIVE_INTERVAL_FLASHVAR  = "timeoutMaxInactiveInterval";

	/** Flashvar name for themesURI. */
	public static final String THEMES_URI_FLASHVAR             = "themesURI";
	
	/** Flashvar name for theme. */
	public static final String THEME_FLASHVAR                  = "theme";

	/** FlashVar name for timeout url. */
	public static final String TIMEOUT_URL_FLASHVAR            = "timeoutURL";

	/** FlashVar name for username. */
	public static final String USERNAME_FLASHVAR               = "username";

	/** FlashVar name for user id. */
	public static final String USERID_FLASHVAR                 = "userid";
	
	/** FlashVar name for base Url of web documentation. */
	public static final String WEBDOC_BASE_URL_FLASHVAR        = "webdocBaseURL";


	/** Software Component Name in which the themes are packaged. */
	public static final String FLEX_THEMES_SOFTWARE_COMPONENT    = "Flex Application Themes";

	/** Software Component Name in which the theme designer app is packaged. */
	public static final String FLEX_THEME_DESIGNER_SOFTWARE_COMPONENT    = "Theme Designer for Flex";
	
	/** WebDoc Base Software Component name for the 9.3 Help Viewer. */
	public static final String WEB_DOC_SOFTWARE_COMPONENT_9_3    = "Help Viewer for Midtier App 9.3";	

	/** WebDoc Base Software Component name for the 9.2 Help Viewer. */
	public static final String WEB_DOC_SOFTWARE_COMPONENT    = "Help Viewer Meta Config 9.2";
	
	/** Preferences property for default theme. */
	public static final String FLEX_THEME_DEFAULT_PREFERENCE    = "Flex.Theme.Default";

	/** Default divId for the flashContent the tag is handling.  */
	public final static String DIV_ID_DEFAULT = "flashContent";
	
	/** Number of instances of HTML divs created to embed a flashContent. */
	private static int flashContentIdNum = 0;

	// ===== Tag Attributes ===== //
	
	/** Map to additional attributes to add to the object tag. */
	private Map attributes;
		
	/** Map to additional parameters to add to the object tag. */
	private Map parameters;
	
	/** Map to additional flashvars to add to the embedding of the SWF. */
	private Map flashvarsMap;
	
	/** Major Version of Flash Player. */
	private int versionMajor;
	
	/** Minor Version of Flash Player. */
	private int versionMinor;
	
	/** Revision Version of Flash Player. */
	private int versionRevision;
	
	/** Height of Flash Application in pixels or percentage, default = '100%'. */
	private String height;
	
	/** Width of Flash Application in pixels or percentage, default = '100%'. */
	private String width;
	
	/** Background of the Flash Application as an HTML color, default = '#ffffff'. */
	private String bgColor;
	
	/** Name of the Flash Application file name, omit the '.swf' extension. */
	private String swf;
	
	/** Base URL of the SWF location. */
	private String baseSwfPath;
	
	/** Base URL specifying the context path of the application. */
	private String basePath;
	
	/** Id and Name of the Flash Application, default = value of 'swf' attribute. */
	private String application;
	
	/** Name of the Express Install Flash Application, default = 'expressInstall.swf'. */
	private String expressInstallSwf;
	
	/** URL encoded Flash var string that is set to the text content of the tag. */
	private String flashvars; 
	
	/** Flag to indicate whether to write global styles, default = true. */
	private Boolean writeGlobalStyles;
	
	/** Flag to indicate whether to write favicon, default = true. */
	private Boolean writeFavicon;
	
	/** Flag to indicate whether to add no-cache headers to response, default = true. */
	private Boolean writeNoCacheHeaders;

	// ===== End Tag Attributes ===== //

	/**
	 * Default constructor that initializes object.
	 */
	public ApplicationTag()
	{ 
		initialize(true);
	}

	/**
	 * If the initializeAttributes flag is set, we initialize all attributes.
	 * 
	 * @param initializeAttributes If true, all attributes are initialized.
	 */
	protected void initialize(boolean initializeAttributes)
	{
		if (initializeAttributes)
		{
			versionMajor = 10;
			versionMinor = 0;
			versionRevision = 32;
			height = "100%";
			width = "100%";
			bgColor = "#ffffff";
			swf = null;
			baseSwfPath = "";
			basePath = "";
			application = null;
			expressInstallSwf = "expressInstall.swf";
			flashvars = null;
			writeGlobalStyles = Boolean.TRUE;
			writeFavicon = Boolean.TRUE;
			writeNoCacheHeaders = Boolean.TRUE;
		}

		// The maps are always replaced, even when attributes are kept, because they collect
		// per-use input from the body and nested tags; keeping them would carry flashvars,
		// parameters and attributes into the next use.
		flashvarsMap = new HashMap();
		attributes = new HashMap();
		parameters = new HashMap();
	}
	
	/**
	 * No cache headers are written to response if true.
	 * 
	 * @param b
	 */
	public void setWriteNoCacheHeaders(boolean b)
	{
		writeNoCacheHeaders = b ? Boolean.TRUE : Boolean.FALSE;	
	}

	/**
	 * Value determines whether a link to the favicon is output.
	 * 
	 * @param b
	 */
	public void setWriteFavicon(boolean b)
	{
		writeFavicon = b ? Boolean.TRUE : Boolean.FALSE;
	}

	/**
	 * Value determines whether a global scope stylesheet is output for the application. 
	 * 
	 * @param b
	 */
	public void setWriteGlobalStyles(boolean b)
	{
		writeGlobalStyles = b ? Boolean.TRUE : Boolean.FALSE;
	}
	
	/**
	 * Set the URL encoded flash vars string.
	 * 
	 * @param flashvars URL encoded flash vars string.
	 */
	public void setFlashvars(String flashvars) 
	{
		this.flashvars = flashvars;
	}
	
	/**
	 * Append a name, value pair to the list of flash vars.
	 * 
	 * @param name Name of flash var.
	 * @param value Name of flash var value.
	 */
	public void appendFlashvars(String name, String value)  
	{
		flashvarsMap.put(name, value);
	}
	
	/**
	 * Add a parameter to the object tag.
	 * 
	 * @param name Name of the parameter.
	 * @param value Value of the parameter.
	 */
	public void addParameter(String name, String value) 
	{
		parameters.put(name, value);	
	}
	
	/**
	 * Add an attribute to the object tag.
	 * 
	 * @param name Name of the attribute.
	 * @param value Value of the attribute.
	 */
	public void addAttribute(String name, String value) 
	{
		attributes.put(name, value);	
	}
	
	/**
	 * Set the major version of the Flash Player.
	 * 
	 * @param versionMajor New version.
	 */
	public void setVersionMajor(int versionMajor)
	{
		this.versionMajor = versionMajor;
	}
	
	/**
	 * Set the minor version of the Flash Player.
	 * 
	 * @param versionMinor New version.
	 */
	public void setVersionMinor(int versionMinor)
	{
		this.versionMinor = versionMinor;
	}
	
	/**
	 * Set the revision version of the Flash Player.
	 * 
	 * @param versionRevision New version.
	 */
	public void setVersionRevision(int versionRevision)
	{
		this.versionRevision = versionRevision;
	}
	
	/**
	 * Set the height of the Flash Application, in pixels or percentage.
	 * 
	 * @param height New height.
	 */
	public void setHeight(String height)
	{
		this.height = height;
	}
	
	/**
	 * Set the width of the Flash Application, in pixels or percentage.
	 * 
	 * @param width New width.
	 */
	public void setWidth(String width)
	{
		this.width = width;
	}
	
	/**
	 * Set the background color of the Flash Application, default = '#ffffff'.
	 * 
	 * @param bgColor New background color.
	 */
	public void setBgColor(String bgColor)
	{
		this.bgColor = bgColor;
	}
	
	/**
	 * Set the name of the Flash application to embed.
	 * 
	 * @param swf New Flash application name.
	 */
	public void setSwf(String swf)
	{
		this.swf = swf;
	}
	
	/**
	 * Set the base path of the Flash application to embed.
	 * 
	 * @param baseSwfPath New base Flash application base path.
	 */
	public void setBaseSwfPath(String baseSwfPath)
	{
		this.baseSwfPath = baseSwfPath;
	}
	
	/**
	 * Set the base path of the Flash application to embed.
	 * This value is used to determine the context path of the application.
	 * 
	 * @param basePath 
	 */
	public void setBasePath(String basePath)
	{
		this.basePath = basePath;
	}
	
	/**
	 * Set the application name of the Flash application. This value is 
	 * used as the 'id' and 'name' of the embedded Flash content.
	 * 
	 * @param application New application name.
	 */
	public void setApplication(String application)
	{
		this.application = application;
	}
	
	/**
	 * Set the Name of the Express Install Flash Application, default = 'expressInstall.swf'.
	 * 
	 * @param expressInstallSwf New name of the Express Install Flash Application.
	 */
	public void setExpressInstallSwf(String expressInstallSwf)
	{
		this.expressInstallSwf = expressInstallSwf;
	}

	/**
	 * Begin tag.
	 * 
	 * @return See TagSupport.SKIP_BODY, SKIP_PARENT, etc...
	 * 
	 */
	public int doStartTag() throws JspException 
	{
		// Splits on '&' and then at the first '=' of each piece, so "a=1&b=x=y&c" gives a="1",
		// b="x=y" and c="". Values are kept undecoded, and a later duplicate name replaces an
		// earlier one.
		if (flashvars != null && flashvars.length() > 0)
		{
			String[] params = flashvars.split("&");
			for (int i=0;i<params.length;i++)
			{
				String param = params[i];
				
				// Parse the value of the parameter.
				int index = param.indexOf("=");
				String name = "";
				String value = "";
				if (index == -1)
				{
					// The parameter has no '=' so it is used as the name with an empty value.
					name = param;
				}
				else
				{
					name = param.substring(0, index);
					value = param.substring(index + 1);
				}
				// This replaces any entry of the same name already in the map; entries added after
				// this call replace these in turn.
				flashvarsMap.put(name, value);
			}
		}

		// The body is buffered but doEndTag never writes it, so nested tags contribute only
		// through the maps.
		return super.doStartTag();
	}
	
	/**
	 * JspTag implementation end of element method. This method
	 * is called when the tag is encountered and has been fully populated 
	 * i.e. all attribute setters have been called.
	 * 
	 * @throws JspException
	 */
	public int doEndTag() throws JspException
	{
		Logger logger = Logger.getLogger(ApplicationTag.class.getName());
		
		try
		{
			JspWriter writer = pageContext.getOut();
			HttpServletRequest request  = (HttpServletRequest)pageContext.getRequest();

			// Write no cache headers to response.
			if (writeNoCacheHeaders)
			{
				// Headers only take effect while the response is not yet committed, which is why
				// they are set before anything below is written.
				logger.debug("no-cache/no-store headers set on response.");
				HttpServletResponse response = (HttpServletResponse)pageContext.getResponse();

				response.setHeader("Cache-Control", "no-cache,no-store,must-revalidate");
				response.setHeader("Pragma", "no-cache");
				// A date of 0 is the epoch, so the response is already expired.
				response.setDateHeader ("Expires", 0);
			}
			
			// Calculate context path.
			String path = basePath; 
			// An empty basePath means the request's context path, e.g. "/app"; a non-empty
			// basePath is used as is for the script, favicon and express-install URLs.
			if (path.equalsIgnoreCase(""))
			{
				path = request.getContextPath();
			}

			// Calculate flash vars string.
			String flashvarsString = getFlashvarsString();
			String flashvarsScript = escapeJavaScript(flashvarsString);
			String flashvarsAttribute = escapeHtmlAttribute(flashvarsString);
			
			// With the defaults this is "10.0.32", the minimum player version passed to embedSWF
			// and shown in the messages.
			String version = versionMajor + "." + versionMinor + "." + versionRevision;
			String appString = application; 

			if (appString == null || appString.length() == 0)
			{
				appString = swf;
			}
			String swfString = swf;
			// swf has no default, so it must be set; otherwise this throws, the catch below logs
			// it, and nothing past the headers is written. "Main" becomes "Main.swf"; "Main.swf"
			// stays as is.
			if (!swfString.endsWith(".swf"))
			{
				swfString = swfString + ".swf"; 
			}
			
			logger.debug("version set to:" + version);
			logger.debug("appString set to:" + appString);
			logger.debug("swfString set to:" + swfString);
			logger.debug("path set to:" + path);
			
			// Create a new div id for this swf application.
			String divId = DIV_ID_DEFAULT + flashContentIdNum;
			
			// Increment static counter of application ids.
			flashContentIdNum++;
			
			// divId comes from a static counter shared by all handlers for the life of the class,
			// so embeds on one page get distinct ids such as flashContent0 and flashContent1, and
			// the function names built from it do not clash. swfobject.js is loaded only if not
			// yet defined, so several embeds load it once; the tag name is split so no "</script>"
			// inside the string ends the enclosing script element.
			writer.println(" <script type=\"text/javascript\">");
			writer.println(" \tif(typeof swfobject=='undefined')");
			writer.println(" \t{");
			writer.println("\t  document.write('<scr' + 'ipt type=\"text/javascript\" src=\"" + path + "/scripts/swfobject.js\"></scr' + 'ipt>');");
			writer.println("\t}");
			writer.println(" </script>");
			
			if (writeFavicon)
			{
				logger.debug("Writing favicon.ico.");
				writer.println("<link rel=\"shortcut icon\" href=\"" + path + "/images/favicon.ico\"/>");
			}
			
			if (writeGlobalStyles)
			{
				logger.debug("Writing global css styles.");
				writer.println(" <style type=\"text/css\" media=\"screen\">");
				writer.println("  html, body { height:100%; }");
				writer.println("  body { margin:0; padding:0; overflow:auto; text-align:center;");
				// bgColor styles the page body only when global styles are written; the embed
				// params use it always.
				writer.println("  background-color: " + bgColor + "}");
				writer.println(" </style>");
			}
			// The fallback message starts hidden; showDiv_ makes it visible with left-aligned
			// text.
			writer.println("<div id=\"" + divId + "\" style=\"display:none\">");
			writer.println("\t<p>");
			// MessageFormat puts the version in place of {0}; it treats single quotes as escapes,
			// so resource texts need doubled apostrophes to show one.
			writer.println(MessageFormat.format(RB.getStringResource(RB_KEY, "noFlash.txt", request.getLocale()), version));
			writer.println("\t</p>");
			writer.println("\t<script type=\"text/javascript\"> ");
			writer.println("\tdocument.write(\"<a href='http://www.adobe.com/go/getflashplayer' target='_top'>" + 
					RB.getStringResource(RB_KEY, "getFlash.txt", request.getLocale()) + "</a>\" ); ");
			writer.println("\t</script>");
			writer.println("</div>");
			writer.println(" <script type=\"text/javascript\">");
			writer.println("\tfunction showDiv_" + divId + "() {");
			writer.println("\t\tvar div = document.getElementById(\"" + divId + "\")");
			writer.println("\t\tif (div != null){");
			writer.println("\t\t\tdiv.style.display='block';");
			writer.println("\t\t\tdiv.style.textAlign='left';");
			writer.println("\t\t}");
			writer.println("\t}");
			writer.println("\tfunction embedSWF_" + divId + "() {");
			writer.println("\t\tvar params = {};");
			// Caller parameters are written first, so the fixed assignments below win for the same
			// key: flashvars, quality, bgcolor, allowscriptaccess and allowfullscreen cannot be
			// overridden. Keys are case-sensitive, so allowScriptAccess would be a separate
			// property.
			writeParameters(writer);
			writer.println("\t\tparams.flashvars = \"" + flashvarsScript + "\";");
			writer.println("\t\tparams.quality = \"high\";");
			writer.println("\t\tparams.bgcolor = \"" + bgColor + "\";");
			writer.println("\t\tparams.allowscriptaccess = \"sameDomain\";");
			writer.println("\t\tparams.allowfullscreen = \"true\";");
			writer.println("\t\tvar attributes = {};");
			writeAttributes(writer);
			// Likewise, id, name and align from nested attributes are replaced by these.
			writer.println("\t\tattributes.id = \"" + appString + "\";");
			writer.println("\t\tattributes.name = \"" + appString + "\";");
			writer.println("\t\tattributes.align = \"middle\";");
			// baseSwfPath is joined to the file name with no separator, so a non-empty value needs
			// its trailing "/", e.g. "flex/" + "Main.swf". The flashvars argument is false because
			// the flashvars travel in params.flashvars.
			writer.println("\t\tswfobject.embedSWF(\"" + baseSwfPath + swfString + "\", \"" + divId + "\"," +
					"\"" + width + "\",\"" + height + "\",\"" + version + "\",\"" + path + "/" + expressInstallSwf + 
					"\",false, params, attributes, showDiv_" + divId + "());");
			writer.println("\t}");
			writer.println("\tembedSWF_" + divId + "();");
			writer.println(" </script>");
			writer.println("");
			// Markup for browsers without script: the conditional comments decide which of the two
			// nested objects a browser reads. Each object gets the same params, so caller
			// parameters are written twice.
			writer.println(" <noscript>");
			writer.println("   <object classid=\"clsid:D27CDB6E-AE6D-11cf-96B8-444553540000\" width=\"" + width + "\" height=\"" + height + 
					"\" id=\"" + appString + "\">");
			writer.println("\t<param name=\"movie\" value=\"" + baseSwfPath + swfString + "\" />");
			writer.println("\t<param name=\"quality\" value=\"high\" />");
			writer.println("\t<param name=\"bgcolor\" value=\"" + bgColor + "\" />");
			writer.println("\t<param name=\"allowScriptAccess\" value=\"sameDomain\" />");
			writer.println("\t<param name=\"allowFullScreen\" value=\"true\" />");
			writer.println("\t<param name=\"flashvars\" value=\"" + flashvarsAttribute + "\" />");
			writeNoScriptParameters(writer, parameters);
			writer.println("\t<!--[if !IE]>-->");
			writer.println("\t<object type=\"application/x-shockwave-flash\" data=\"" + baseSwfPath + swfString + "\" width=\"" + width + 
					"\" height=\"" + height + "\">");
			writer.println("\t   <param name=\"quality\" value=\"high\" />");
			writer.println("\t   <param name=\"bgcolor\" value=\"" + bgColor + "\" />");
			writer.println("\t   <param name=\"allowScriptAccess\" value=\"sameDomain\" />");
			writer.println("\t   <param name=\"allowFullScreen\" value=\"true\" />");
			writer.println("\t   <param name=\"flashvars\" value=\"" + flashvarsAttribute + "\" />");
			writeNoScriptParameters(writer, parameters);
			writer.println("\t<!--<![endif]-->");
			writer.println("\t<!--[if gte IE 6]>-->");
			writer.println("\t<p> ");
			writer.println(MessageFormat.format(RB.getStringResource(RB_KEY, "noScript.txt", request.getLocale()), version));
			writer.println("\t</p>");
			writer.println("\t<!--<![endif]-->");
			writer.println("\t   <a href=\"http://www.adobe.com/go/getflashplayer\"  target=\"_top\">");
			writer.println(RB.getStringResource(RB_KEY, "getFlash.txt", request.getLocale()));
			writer.println("\t   </a>");
			writer.println("\t<!--[if !IE]>-->");
			writer.println("\t</object>");
			writer.println("\t<!--<![endif]-->");
			writer.println("  </object>");
			writer.println(" </noscript>");
		} 
		catch (Exception e) 
		{
			logger.error(e.getMessage(), e);
		}
		return super.doEndTag();
	}
	
	/**
	 * Writes out the parameters to an object tag in no script format.
	 * 
	 * @param writer
	 * @param parameters
	 * @throws Exception
	 */
	private void writeNoScriptParameters(JspWriter writer, Map parameters) throws Exception
	{
		// Parameter values are JavaScript source; a value wrapped in double quotes, e.g.
		// "\"true\"", loses one pair so the HTML attribute reads true, while an unquoted value
		// such as true is written unchanged.
		if (parameters != null && !parameters.isEmpty())
		{
			Iterator i = parameters.keySet().iterator();
			while (i.hasNext())
			{
				String key = (String) i.next();
				
				String value = (String) parameters.get(key);
				if (value.startsWith("\"") && value.endsWith("\""))
				{
					value = value.substring(1, value.length()-1);
				}
				writer.println("\t<param name=\"" + key  + "\" value=\""+ value + "\" />");
			}
		}
	}
	
	/**
	 * Writes out the parameters in parameter map to the object tag.
	 * 
	 * @param writer
	 * @throws Exception
	 */
	private void writeParameters(JspWriter writer) throws Exception
	{
		if (!parameters.isEmpty())
		{
			Iterator i = parameters.keySet().iterator();
			while (i.hasNext())
			{
				String key = (String) i.next();
				// The value is written verbatim as a JavaScript expression, so string values must
				// carry their own quotes, and the key must be a valid identifier for dot access.
				// HashMap order is unspecified, so output order may vary.
				writer.println("\t\tparams." + key  + " = " + parameters.get(key) + ";");
			}
		}
	}

	/**
	 * Writes out the attributes in attributes map to the object tag.
	 * 
	 * @param writer
	 * @throws Exception
	 */
	private void writeAttributes(JspWriter writer) throws Exception
	{
		if (!attributes.isEmpty())
		{
			Iterator i = attributes.keySet().iterator();
			while (i.hasNext())
			{
				String key = (String) i.next();
				// Same rules as writeParameters: the value is JavaScript source and the key an
				// identifier.
				writer.println("\t\tattributes." + key  + " = " + attributes.get(key) + ";");
			}
		}
	}

	/**
	 * Escapes a string for use inside a double or single quoted JavaScript string literal.
	 * 
	 * @param s String to escape.
	 * @return Escaped string.
	 */
	private static String escapeJavaScript(String s)
	{
		if (s == null)
		{
			return "";
		}
		// The extra 16 leaves room for some escapes before the buffer grows.
		StringBuffer sb = new StringBuffer(s.length() + 16);
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '\\': sb.append("\\\\"); break;
				case '"':  sb.append("\\\""); break;
				case '\'': sb.append("\\'"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				// <, > and & become Unicode escapes so a value such as "</script>" cannot close
				// the surrounding script element; the literal still yields the same characters.
				case '<':  sb.append("\\u003c"); break;
				case '>':  sb.append("\\u003e"); break;
				case '&':  sb.append("\\u0026"); break;
				// U+2028 and U+2029 count as line terminators in JavaScript and would end the
				// string literal.
				case '\u2028': sb.append("\\u2028"); break;
				case '\u2029': sb.append("\\u2029"); break;
				default:   sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Encodes a string for use inside a quoted HTML attribute value.
	 * 
	 * @param s String to encode.
	 * @return Encoded string.
	 */
	private static String escapeHtmlAttribute(String s)
	{
		if (s == null)
		{
			return "";
		}
		StringBuffer sb = new StringBuffer(s.length() + 16);
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				// Each character is replaced once in a single pass, so '&' is never encoded twice
				// whatever the case order; a&b" becomes a&amp;b&quot;.
				case '&':  sb.append("&amp;"); break;
				case '"':  sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				case '<':  sb.append("&lt;"); break;
				case '>':  sb.append("&gt;"); break;
				default:   sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Protected method that returns a string of name, value pairs separated by ampersands.
	 * 
	 * @return
	 */	
	protected String getFlashvarsString() 
	{
		Logger logger = Logger.getLogger(ApplicationTag.class.getName());
		ServletRequest req      = pageContext.getRequest();
		HttpSession session     = pageContext.getSession();
		
		// If locale flash var is not set, then add it
		if (!flashvarsMap.containsKey(LOCALE_FLASHVAR)) 
		{
			// Default flashvars are added only when absent, so supplied values always win.
			// Locale.toString gives forms such as "en_US".
			Locale locale = req.getLocale();
			appendFlashvars(LOCALE_FLASHVAR, locale.toString());
		}

		// If contextPath flash var is not set, then add it
		if (!flashvarsMap.containsKey(CONTEXT_PATH_FLASHVAR)) 
		{
			appendFlashvars(CONTEXT_PATH_FLASHVAR, ((HttpServletRequest)req).getContextPath());
		}
		
		// If timeoutMaxInactiveInterval flash var is not set, then add it
		if (!flashvarsMap.containsKey(MAX_INACTIVE_INTERVAL_FLASHVAR)) 
		{
			// In seconds, e.g. "1800"; a negative value means the session never times out.
			appendFlashvars(MAX_INACTIVE_INTERVAL_FLASHVAR, Integer.toString(session.getMaxInactiveInterval()));
		}

		// If timeoutURL flash var is not set, then add it
		if (!flashvarsMap.containsKey(TIMEOUT_URL_FLASHVAR)) 
		{
			try {
				// URL-valued flashvars are URL-encoded in UTF-8 so their own '&' and '=' do not
				// break the joined name=value string. A null or empty timeout URL simply omits the
				// flashvar.
				String timeoutURL = ServletUtil.getTimeoutUrl((HttpServletRequest)req);
				if (timeoutURL != null && timeoutURL.length() > 0) 
				{
					appendFlashvars(TIMEOUT_URL_FLASHVAR, URLEncoder.encode(timeoutURL, "UTF-8"));
				}
			} 
			catch(Exception e) 
			{
				logger.error("Exception in ApplicationTag tag handler while retrieving timeoutURL.", e);
			}
		}
		
		// Append security context and related information
		SecurityContext sc = (SecurityContext) session.getAttribute("waf_security");
		if (!flashvarsMap.containsKey(USERNAME_FLASHVAR) && sc != null) 
		{
			try {
				appendFlashvars(USERNAME_FLASHVAR, URLEncoder.encode(sc.getName(), "UTF-8"));
			} 
			catch(Exception e) 
			{
				logger.error("Exception in ApplicationTag tag handler while encoding username.", e);
			}
		}
		if (!flashvarsMap.containsKey(USERID_FLASHVAR) && sc != null) 
		{
			appendFlashvars(USERID_FLASHVAR, sc.getId());
		}
		
		// Remember which of the remaining flash vars were already supplied
		boolean themesURISet 		= flashvarsMap.containsKey(THEMES_URI_FLASHVAR);
		// Recorded before the lookups below so each step knows whether the caller supplied the
		// value; themeNameSet is also set once a step finds a theme, so a theme from preferences
		// wins over the DAV default.
		boolean themeNameSet 		= flashvarsMap.containsKey(THEME_FLASHVAR);
		boolean webdocBaseURLSet 	= flashvarsMap.containsKey(WEBDOC_BASE_URL_FLASHVAR);
		boolean customThemesURISet	= flashvarsMap.containsKey(CUSTOM_THEMES_URI_FLASHVAR);
		
		// Try to get an instance of the Spring application context.
		UrlGeneratorInterface urlGeneratorService = null;
		SASPreferences        preferences         = null;
		DAVContentServiceInterface davContentService  = null;
		ConfigurationServiceInterface configurationService = null;
		
		ApplicationContext ac = null; 
		// Each lookup has its own try, so one failure only drops the flashvars that depend on it
		// and is logged; the page is still written.
		try
		{
			ac = WebApplicationContextUtils.getWebApplicationContext( session.getServletContext() );
		}
		catch(Exception e)
		{
			logger.error("Exception getting the Spring ApplicationContext", e);
		}
	
		if (ac != null)
		{
			// Get an instance of the UrlGenerator service
			try
			{
				urlGeneratorService = ac.getBean("urlGenerator", UrlGeneratorInterface.class);

				if ( null == urlGeneratorService )
					throw new IllegalStateException("Cannot obtain UrlGeneratorInterface from Spring's ApplicationContext.");
			}
			catch(Exception e)
			{
				logger.error(e.getMessage(), e);
			}
			
			// Get an instance of the ConfigurationService
			try
			{
				configurationService = ac.getBean("configurationService", ConfigurationServiceInterface.class);

				if ( null == configurationService )
					throw new IllegalStateException("Cannot obtain ConfigurationServiceInterface from Spring's ApplicationContext.");
			}
			catch(Exception e)
			{
				logger.error(e.getMessage(), e);
			}

			// Get an instance of the SASPreferences Service
			try
			{
				preferences = ac.getBean("preferences", SASPreferences.class);

				if ( null == preferences )
					throw new IllegalStateException("Cannot obtain SASPreferences from Spring's ApplicationContext.");
				
				// Try to get theme preference from preference server, if specified.
				if (preferences != null && !themeNameSet)
				{
					// Only a non-empty preference sets the theme.
					String theme = preferences.getPreference(FLEX_THEME_DEFAULT_PREFERENCE);
					if (theme != null && theme.length() > 0)
					{
						logger.debug("theme flashVar set from preferences:" + theme);
						appendFlashvars(THEME_FLASHVAR, URLEncoder.encode(theme, "UTF-8"));
						themeNameSet = true;
					}
				}
			}
			catch(Exception e)
			{
				logger.error(e.getMessage(), e);
			}

			// Get an instance of the DAVContentService
			try
			{
				davContentService = ac.getBean("davContentService", DAVContentServiceInterface.class);

				if ( null == davContentService )
					throw new IllegalStateException("Cannot obtain DAVContentService from Spring's ApplicationContext.");
				
			}
			catch(Exception e)
			{
				logger.error(e.getMessage(), e);
			}			
		}
		else
		{
			logger.error("Spring ApplicationContext is null. Some required properties will not be passed into the " +
					"Flash application.");
		}
		
		// Attempt to use the UrlGeneratorInterface provided from Spring's application context.
		if (urlGeneratorService != null)
		{
			// Every step below needs the URL generator; without it no themesURI, webdocBaseURL,
			// DAV theme or customThemesURI is added.
			if (!themesURISet)
			{
				try
				{
					String themesURI = urlGeneratorService.getRootUrl(FLEX_THEMES_SOFTWARE_COMPONENT);
					
					if (themesURI != null && themesURI.length() > 0) 
					{
						appendFlashvars(THEMES_URI_FLASHVAR, URLEncoder.encode(themesURI, "UTF-8"));
						themesURISet = true;
					}
					else
					{
						// Thrown only to reach the logging catch; the flashvar is left out.
						throw new IllegalStateException("Could not determine themesURI URL from metadata.");
					}
				}
				catch(Exception e)
				{
					logger.error(e.getMessage(), e);
				}
			}
			
			// Determine the value of webDocBaseUrl (used for the help viewer)
			if (!webdocBaseURLSet)
			{
				String webdocBaseURL = null;
				
				// The 9.3 help viewer is tried first and the 9.2 component second. Lookup errors
				// are ignored here, and a null configurationService also lands in this catch, so
				// the 9.2 lookup still runs.
				try
				{
					// Check if the 9.3 help viewer has been registered
					// if true, then try to get the webdoc base url from metadata.
					if (configurationService.isRegistered(WEB_DOC_SOFTWARE_COMPONENT_9_3))
						webdocBaseURL = urlGeneratorService.getRootUrl(WEB_DOC_SOFTWARE_COMPONENT_9_3);	
				}	
				catch(Exception e)
				{
					// Ignore error, very likely the property doesn't exist.
				}
				
				try
				{
					// Only null falls back; an empty 9.3 result skips the 9.2 lookup and is logged
					// below.
					if (webdocBaseURL == null)
					{
						// Try to get the webdoc base value from predefined software components
						webdocBaseURL = urlGeneratorService.getRootUrl(WEB_DOC_SOFTWARE_COMPONENT);		
					}
				}	
				catch(Exception e)
				{
					// Ignore error, very likely the property doesn't exist.
				}
				
				try
				{
					if (webdocBaseURL != null && webdocBaseURL.length() > 0) 
					{
						appendFlashvars(WEBDOC_BASE_URL_FLASHVAR, URLEncoder.encode(webdocBaseURL, "UTF-8"));
						webdocBaseURLSet = true;
					}
					else
					{
						throw new IllegalStateException("Could not determine webdocBaseURL from metadata.");
					}
				}
				catch(Exception e)
				{
					logger.error(e.getMessage(), e);
				}
			}

			// Try to get theme preference from DAV, if specified.
			if (davContentService != null)
			{
				if (!themeNameSet)
				{
					try
					{
						ContentDTO contentDTO = new ContentDTO();
						contentDTO.setPath("FlexCustomThemes/");
						contentDTO.setFileName("GlobalDefaultTheme");
						
						// Reached only when no theme was supplied or found in preferences.
						if (davContentService.contentExists(contentDTO))
						{
							ContentDTO resultDTO = davContentService.getItem(contentDTO);
							// The bytes are decoded with the platform default charset.
							String theme = new String(resultDTO.getContents());
							
							if (theme != null && theme.length() > 0)
							{
								logger.debug("theme flashVar set from GlobalDefaultTheme:" + theme);
								appendFlashvars(THEME_FLASHVAR, URLEncoder.encode(theme, "UTF-8"));
								themeNameSet = true;
							}
						}
					}
					catch(Exception e)
					{
						logger.error(e.getMessage(), e);
					}
				}
				
				// Determine from DAV if custom themes are enabled in this deployment. If so, construct and add
				// a property for the URL of the Theme Designer's Servlet.
				if (!customThemesURISet)
				{
					try
					{
						ContentDTO contentDTO = new ContentDTO();
						contentDTO.setPath("FlexCustomThemes/");
						contentDTO.setFileName("Enabled");
						
						// The presence of the Enabled entry alone turns custom themes on; its
						// contents are not read.
						boolean customThemesEnabled = davContentService.contentExists(contentDTO);
						if (customThemesEnabled)
						{
							logger.debug("Custom Themes are enabled from DAV");
	
							// Attempt to calculate the proper customThemesURI
							String customThemesURI = urlGeneratorService.getRootUrl(FLEX_THEME_DESIGNER_SOFTWARE_COMPONENT);
							if (customThemesURI != null && customThemesURI.length() > 0)
							{
								logger.debug("customThemesURI flashVar set:" + customThemesURI);
								
								// The servlet name is appended before encoding, e.g.
								// "<root>/CustomThemeDavServlet", so the added slash is encoded
								// too.
								customThemesURI = customThemesURI + "/CustomThemeDavServlet";
								appendFlashvars(CUSTOM_THEMES_URI_FLASHVAR, URLEncoder.encode(customThemesURI, "UTF-8"));
								customThemesURISet = true;
							}
							else
							{
								logger.warn("customThemesURI flashVar not set though custom themes are enabled.");
							}
						}
					}
					catch(Exception e)
					{
						logger.error(e.getMessage(), e);
					}
				}
			}
		}
		
		// Construct the flash vars string.
		Iterator names = flashvarsMap.keySet().iterator();
		// Joins as name=value with '&' between and none trailing; values are not encoded here.
		// {locale=en_US, contextPath=/app} gives "locale=en_US&contextPath=/app" or the reverse,
		// since HashMap order is unspecified. An empty map gives "".
		StringBuffer sb = new StringBuffer();
		while (names.hasNext())
		{
			String name = (String) names.next();
			String value = (String) flashvarsMap.get(name);
			
			sb.append(name);
			sb.append("=");
			sb.append(value);
			
			if (names.hasNext())
			{
				sb.append("&");
			}
		}
		return sb.toString();
	}


	/**
	 * {@inheritDoc}
	 */
	public void doCatch(Throwable t) throws Throwable 
	{
		// Rethrowing leaves error handling to the container; doFinally still runs afterwards.
		// doEndTag catches its own exceptions, so this mostly sees ones from the start tag or the
		// body.
		throw t;
	}


	/**
	 * {@inheritDoc}
	 */
	public void doFinally()
	{
		// Runs after every use, even on an exception, clearing the per-use maps while keeping
		// attribute values.
		initialize(false);
	}
	
	/**
	 * Initialize state of ApplicationTag.
	 */
	public void release()
	{
		super.release();
		// Called when the container discards the handler; restores every default.
		initialize(true);
	}
}
