package net.sf.ralterex.gate;

import java.io.Serializable;
import java.util.List;

/**
 * The description, remote flag and security attributes that a service and an
 * operation definition share. Its fields are set by {@link XMLConfig}.
 */
abstract class SecuredDefinition implements Serializable {

	private static final long serialVersionUID = 7150331570929516023L;

	String description;
	/**
	 * Remote access starts on unless a descriptor turns it off; every other flag starts false.
	 */
	boolean remoteAccessEnabled = true;
	boolean authenticationRequiredToInspect;
	boolean authenticationRequiredToUse;
	boolean secureProtocolRequiredToInspect;
	boolean secureProtocolRequiredToUse;
	List<String> authorizedRolesToInspect;
	List<String> authorizedRolesToUse;

	/**
	 * @return description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @return true if callable from remote platforms
	 */
	public boolean isRemoteAccessEnabled() {
		return remoteAccessEnabled;
	}

	/**
	 * @return true if a user must be authenticated to inspect it
	 */
	public boolean isAuthenticationRequiredToInspect() {
		return authenticationRequiredToInspect;
	}

	/**
	 * @return true if a user must be authenticated to use it
	 */
	public boolean isAuthenticationRequiredToUse() {
		return authenticationRequiredToUse;
	}

	/**
	 * @return true if a secure protocol is required to inspect it
	 */
	public boolean isSecureProtocolRequiredToInspect() {
		return secureProtocolRequiredToInspect;
	}

	/**
	 * @return true if a secure protocol is required to use it
	 */
	public boolean isSecureProtocolRequiredToUse() {
		return secureProtocolRequiredToUse;
	}

	/**
	 * @return the roles allowed to inspect it, null unless authentication is
	 *         required to inspect
	 */
	public List<String> getAuthorizedRolesToInspect() {
		// Roles are hidden while authentication to inspect is off, so roles configured without
		// authenticateToInspect never reach callers of this getter.
		return authenticationRequiredToInspect ? authorizedRolesToInspect : null;
	}

	/**
	 * @return the roles allowed to use it, null unless authentication is
	 *         required to use
	 */
	public List<String> getAuthorizedRolesToUse() {
		// Same rule for use: the role list only counts when authentication to use is required.
		return authenticationRequiredToUse ? authorizedRolesToUse : null;
	}
}
