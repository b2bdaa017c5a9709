package com.ralnoro.taglib.flex;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Adds a name, value attribute to the embedded object of the enclosing application tag.
 * This tag handler must be nested within the ApplicationTag handler.
 * 
 */
public class AttributeTag extends TagSupport 
{

	/** Name of the attribute (e.g. allowFullScreen) */
	private String name;
	
	/** Value of the attribute (e.g. true) */
	private String value;
	
	/** Optional flag, default is true, to put quotes around the value of the attribute */
	private Boolean quote;
	
	public AttributeTag()
	{
		super();
		initializeAttributes();
	}
	
	private void initializeAttributes()
	{
		name = null;
		value = null;
		quote = Boolean.TRUE;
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
		Tag parent = getParent();
		// getParent is the immediate enclosing tag, so this must sit directly inside the
		// application tag, not inside another tag within it.
		if (parent instanceof ApplicationTag)
		{
			String val = value;
			// quote wraps the value as a JavaScript string, e.g. true becomes "true"; with quote
			// false the value is emitted raw, such as a number.
			if (quote) 
			{
				val = "\"" + val + "\""; 
			}
			((ApplicationTag)parent).addAttribute(name, val);
		}
		else
		{
			throw new JspException("attribute must be nested within application.");
		}
		
		return super.doEndTag();
	}
	
	/**
	 * Reinitialize tag handler.
	 * 
	 */
	public void release()
	{
		// Restores the defaults, including quote = true.
		initializeAttributes();
		super.release();
	}

	public void setName(String name)
	{
		this.name = name;
	}
	
	public void setValue(String value)
	{
		this.value = value;
	}
	
	public void setQuote(boolean quote)
	{
		this.quote = quote? Boolean.TRUE : Boolean.FALSE;
	}
}
