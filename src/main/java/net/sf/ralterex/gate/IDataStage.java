package net.sf.ralterex.gate;

import java.io.Serializable;

/**
 * A named store of attributes that lives as long as its scope: the platform,
 * the application, the session or the request.
 */
public interface IDataStage extends Serializable {

	/**
	 * Lifetime of a data stage
	 */
	enum Scope {
		/**
		 * Registry keeps session and other non-singleton service instances in SESSION and REQUEST
		 * stages; PLATFORM and APPLICATION are not used for them.
		 */
		PLATFORM, APPLICATION, SESSION, REQUEST
	}

	/**
	 * @return id of this data stage
	 */
	String getId();

	/**
	 * @param name attribute name
	 * @return the attribute value, null if absent
	 */
	Object getAttribute(String name);

	/**
	 * @return names of the attributes
	 */
	Iterable<String> getAttributeNames();

	/**
	 * @param name attribute name to remove
	 */
	void removeAttribute(String name);

	/**
	 * @param name attribute name
	 * @param value attribute value
	 */
	void setAttribute(String name, Object value);

	/**
	 * @return the scope of this data stage
	 */
	Scope getScope();

	/**
	 * @param name attribute name
	 * @return true if the attribute is present
	 */
	boolean hasAttribute(String name);
}
