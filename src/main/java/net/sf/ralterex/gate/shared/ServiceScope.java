package net.sf.ralterex.gate.shared;

import java.io.Serializable;

/**
 * Lifetime scope of a service instance
 *
 */
public enum ServiceScope implements Serializable {
	//SINGLETON for application wide Singleton class
	SINGLETON,
	//SESSION is for HTTP and stateful enterprise beans.
	SESSION, 
	/**
	 * Only its name marks it as per-request scope; nothing here gives it meaning.
	 */
	REQUEST;
}
