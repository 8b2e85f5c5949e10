/*
 * Adapts the attributes of one HttpServletRequest to the IDataStage interface at request scope.
 * Reads, writes and removals go straight to the request, so values are visible to any servlet code
 * handling the same request. Unlike the session and application stages, its id comes from a random
 * UUID rather than from the container.
 */
package net.sf.ralterex.gate.web;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import net.sf.ralterex.exception.ExceptionBuilder;
import net.sf.ralterex.gate.IDataStage;

/**
 * Data stage for the servlet request
 * 
 *
 */
public class WebRequestDataStage implements IDataStage {
	
	private static final long serialVersionUID = -46533057048930660L;

	private HttpServletRequest httpRequest;
	
	private String requestId = null;

	/**
	 * 
	 * @param httpRequest
	 */
	public WebRequestDataStage(HttpServletRequest httpRequest) {
		super();
		
		if(httpRequest == null) {
			ExceptionBuilder.with(IllegalArgumentException.class).
				message("Http request is null!").throwIt();
		}
		
		this.httpRequest = httpRequest;
		
		// The id is fixed when the stage is built, so two stages wrapping the same request carry
		// different ids, and the id stays the same for the lifetime of this object.
		requestId = "HttpRequest"+UUID.randomUUID().toString();
	}
	
	/* (non-Javadoc)
	 * @see net.sf.ralterex.gate.IDataStage#getId()
	 */
	public String getId() {
		return requestId;
	}


	/* (non-Javadoc)
	 * @see net.sf.ralterex.gate.IDataStage#getAttribute(java.lang.String)
	 */
	public Object getAttribute(String name) {
		return httpRequest.getAttribute(name);
	}


	/* (non-Javadoc)
	 * @see net.sf.ralterex.gate.IDataStage#getAttributeNames()
	 */
	public Iterable<String> getAttributeNames() {
		 // Names are copied into a new list, so the result is a snapshot of the request's
		 // attributes at call time.
		 Enumeration<String> attributes = httpRequest.getAttributeNames();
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
		httpRequest.removeAttribute(name);
	}


	/* (non-Javadoc)
	 * @see net.sf.ralterex.gate.IDataStage#setAttribute(java.lang.String, java.lang.Object)
	 */
	public void setAttribute(String name, Object value) {
		httpRequest.setAttribute(name, value);		
	}
	
	/* (non-Javadoc)
	 * @see net.sf.ralterex.gate.IDataStage#getScope()
	 */
	public Scope getScope() {
		return Scope.REQUEST;
	}

	/* (non-Javadoc)
	 * @see net.sf.ralterex.gate.IDataStage#hasAttribute(java.lang.String)
	 */
	public boolean hasAttribute(String name) {
		// A null value counts as absent, matching the servlet rule that setting null removes the
		// attribute.
		return httpRequest.getAttribute(name)!=null;
	}
}
