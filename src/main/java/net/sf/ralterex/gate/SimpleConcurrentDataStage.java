package net.sf.ralterex.gate;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SimpleConcurrentDataStage implements IDataStage {
	private static final long serialVersionUID = -8340376356547279619L;

	// The id of this data stage.
	private String id;

	// The platform attributes for this instance of a data area.
	private Map<String, Object> platformAttributes = new ConcurrentHashMap<>();

	// The scope for this data area
	private Scope dataAreaScope = null;

	/**
	 * Does not check the scope and leaves id unset, so getId returns null.
	 */
	public SimpleConcurrentDataStage(Scope dataAreaScope) {
		this.dataAreaScope = dataAreaScope;
	}

	/**
	 * Creates the data area with the given id
	 * 
	 * @param dataAreaScope
	 *            the type of the data area created
	 * @param id
	 *            the id to be assigned to this data area
	 */
	public SimpleConcurrentDataStage(Scope dataAreaScope, String id) {
		if (dataAreaScope == null) {
			throw new IllegalArgumentException(
					"Data Area Scope Type cannot be null");
		}

		this.dataAreaScope = dataAreaScope;

		// A null id is replaced by a random UUID string.
		if (id == null) {
			this.id = UUID.randomUUID().toString();
		} else {
			this.id = id;
		}
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public Object getAttribute(String name) {
		return platformAttributes.get(name);
	}

	@Override
	public Iterable<String> getAttributeNames() {
		// The live key view of a ConcurrentHashMap; null names or values throw
		// NullPointerException.
		return platformAttributes.keySet();
	}

	@Override
	public void removeAttribute(String name) {
		platformAttributes.remove(name);
	}

	@Override
	public void setAttribute(String name, Object value) {
		platformAttributes.put(name, value);
	}

	@Override
	public Scope getScope() {
		return dataAreaScope;
	}

	@Override
	public boolean hasAttribute(String name) {
		return platformAttributes.containsKey(name);
	}

}
