/*
 * Adapts the attributes of one servlet context to the IDataStage interface at application scope.
 * Every read, write and removal goes straight to the wrapped ServletContext, so anything stored
 * here is shared with all other code in the same web application that uses that context. Attribute
 * names are copied into a new list, so callers iterate a snapshot and not the container's live
 * enumeration.
 */
package net.sf.ralterex.gate.web;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.ServletContext;

import net.sf.ralterex.exception.ExceptionBuilder;
import net.sf.ralterex.gate.IDataStage;

/**
 * Data stage for the servlet context
 * 
 *
 */
public class WebAppDataStage implements IDataStage {
	
	private static final long serialVersionUID = 2781291228331007717L;

	/**
	 * Set once by the constructor after the null check and never replaced.
	 */
	private ServletContext servletContext = null;

	/**
	 * @param servletContext
	 */
	public WebAppDataStage(ServletContext servletContext) {
		super();
		
		if(servletContext == null) {
			ExceptionBuilder.with(IllegalArgumentException.class).
				message("ServletContext is null!").throwIt();
		}
		
		this.servletContext = servletContext;
	}
	
	/* (non-Javadoc)
	 * @see net.sf.ralterex.gate.IDataStage#getId()
	 */
	public String getId() {
		// The id is the context path with "-1" appended, so for a context path of "/shop" it is
		// "/shop-1"; stages over the same context always share one id.
		return servletContext.getContextPath()+"-1";
	}


	/* (non-Javadoc)
	 * @see net.sf.ralterex.gate.IDataStage#getAttribute(java.lang.String)
	 */
	public Object getAttribute(String name) {
		return servletContext.getAttribute(name);
	}


	/* (non-Javadoc)
	 * @see net.sf.ralterex.gate.IDataStage#getAttributeNames()
	 */
	public Iterable<String> getAttributeNames() {
		// Names are copied into a fresh ArrayList, so attributes added or removed later do not
		// change a list already returned.
		Enumeration<String> attributes = servletContext.getAttributeNames();
		ArrayList<String> names = new ArrayList<String>();
		
		 while(attributes.hasMoreElements()) {
			 String attr = attributes.nextElement();
			 names.add(attr);
		 }
		
		return names;
	}


	/* (non-Javadoc)
	 * @see net.sf.ralterex.gate.IDataStage#removeAttribute(java.lang.String)
	 */
	public void removeAttribute(String name) {
		servletContext.removeAttribute(name);
	}


	/* (non-Javadoc)
	 * @see net.sf.ralterex.gate.IDataStage#setAttribute(java.lang.String, java.lang.Object)
	 */
	public void setAttribute(String name, Object value) {
		servletContext.setAttribute(name, value);
	}
	
	/* (non-Javadoc)
	 * @see net.sf.ralterex.gate.IDataStage#getScope()
	 */
	public Scope getScope() {
		return Scope.APPLICATION;
	}

	/* (non-Javadoc)
	 * @see net.sf.ralterex.gate.IDataStage#hasAttribute(java.lang.String)
	 */
	public boolean hasAttribute(String name) {
		// An attribute stored with a null value counts as absent; under the servlet spec, setting
		// null is the same as removing it.
		return servletContext.getAttribute(name)!=null;
	}
}
