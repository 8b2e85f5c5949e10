package net.sf.ralterex.gate;

import java.util.List;

import net.sf.ralterex.gate.shared.IOperationDefinition;

/**
 * An operation of a service as a descriptor file defines it. Its fields are
 * set by {@link XMLConfig}.
 */
public class OperationDefinition implements IOperationDefinition {

	private static final long serialVersionUID = 4329745023746181530L;

	String name;
	String methodTarget;
	String description;
	boolean remoteAccessEnabled = true;
	boolean authenticationRequiredToInspect;
	boolean authenticationRequiredToUse;
	boolean secureProtocolRequiredToInspect;
	boolean secureProtocolRequiredToUse;
	List<String> authorizedRolesToInspect;
	List<String> authorizedRolesToUse;

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getMethodTarget() {
		return methodTarget;
	}

	@Override
	public boolean isSecureProtocolRequiredToInspect() {
		return secureProtocolRequiredToInspect;
	}

	@Override
	public boolean isSecureProtocolRequiredToUse() {
		return secureProtocolRequiredToUse;
	}

	@Override
	public boolean isRemoteAccessEnabled() {
		return remoteAccessEnabled;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public boolean isAuthenticationRequiredToInspect() {
		return authenticationRequiredToInspect;
	}

	@Override
	public boolean isAuthenticationRequiredToUse() {
		return authenticationRequiredToUse;
	}

	@Override
	public List<String> getAuthorizedRolesToInspect() {
		return authenticationRequiredToInspect ? authorizedRolesToInspect : null;
	}

	@Override
	public List<String> getAuthorizedRolesToUse() {
		return authenticationRequiredToUse ? authorizedRolesToUse : null;
	}

	@Override
	public String toString() {
		return "OperationDefinition [name=" + name + ", methodTarget=" + methodTarget + "]";
	}
}
