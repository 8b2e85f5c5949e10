package net.sf.ralterex.gate;

import net.sf.ralterex.gate.shared.IOperationDefinition;

/**
 * An operation of a service as a descriptor file defines it. Its fields are
 * set by {@link XMLConfig}.
 */
public class OperationDefinition extends SecuredDefinition implements IOperationDefinition {

	private static final long serialVersionUID = 4329745023746181530L;

	/**
	 * Package-private so XMLConfig can set them. methodTarget is matched against the public method
	 * names of the component.
	 */
	String name;
	String methodTarget;

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getMethodTarget() {
		return methodTarget;
	}

	@Override
	public String toString() {
		return "OperationDefinition [name=" + name + ", methodTarget=" + methodTarget + "]";
	}
}
