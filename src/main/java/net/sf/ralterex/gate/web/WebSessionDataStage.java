/*
 * Adapts the attributes of one HttpSession to the IDataStage interface at session scope. Every
 * call goes straight to the wrapped session, so values persist across the client's requests for as
 * long as the container keeps that session. The id is the container's session id, so all stages
 * built over the same session report the same id.
 */
package net.sf.ralterex.gate.web;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.http.HttpSession;

import net.sf.ralterex.exception.ExceptionBuilder;
import net.sf.ralterex.gate.IDataStage;

/**
 * Session scoped data stage with servlet session objects
 * 
 *
 */
public class WebSessionDataStage implements IDataStage {
	
	private static final long serialVersionUID = 8488692707377840970L;

	/**
	 * Held for the life of this stage; once the container invalidates the session, the attribute
	 * calls below fail with IllegalStateException from the container.
	 */
	private HttpSession httpSession;

	/**
	 * 
	 * @param httpSession
	 */
	public WebSessionDataStage(HttpSession httpSession) {
		super();
		
		if(httpSession == null) {
			ExceptionBuilder.with(IllegalArgumentException.class).
				message("Http Session is null!").throwIt();
		}
		
		this.httpSession = httpSession;
	}
	
	/* (non-Javadoc)
	 * @see net.sf.ralterex.gate.IDataStage#getId()
	 */
	public String getId() {
		return httpSession.getId();
	}


	/* (non-Javadoc)
	 * @see net.sf.ralterex.gate.IDataStage#getAttribute(java.lang.String)
	 */
	public Object getAttribute(String name) {
		return httpSession.getAttribute(name);
	}


	/* (non-Javadoc)
	 * @see net.sf.ralterex.gate.IDataStage#getAttributeNames()
	 */
	public Iterable<String> getAttributeNames() {
		// The names are copied into a new list, so callers can iterate it while attributes change.
		Enumeration<String> attributes = httpSession.getAttributeNames();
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
		httpSession.removeAttribute(name);
	}


	/* (non-Javadoc)
	 * @see net.sf.ralterex.gate.IDataStage#setAttribute(java.lang.String, java.lang.Object)
	 */
	public void setAttribute(String name, Object value) {
		httpSession.setAttribute(name, value);		
	}
	
	/* (non-Javadoc)
	 * @see net.sf.ralterex.gate.IDataStage#getScope()
	 */
	public Scope getScope() {
		return Scope.SESSION;
	}

	/* (non-Javadoc)
	 * @see net.sf.ralterex.gate.IDataStage#hasAttribute(java.lang.String)
	 */
	public boolean hasAttribute(String name) {
		// An attribute holding null is reported as absent.
		return httpSession.getAttribute(name)!=null;
	}
}
