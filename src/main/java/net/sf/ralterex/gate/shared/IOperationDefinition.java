package net.sf.ralterex.gate.shared;

import java.io.Serializable;
import java.util.List;

/**
 * Request method descriptors interface
 * 
 *
 */
public interface IOperationDefinition extends Serializable {
	
	/**
	 * Returns the name of this operation definition
	 * 
	 * @return name
	 */
	String getName();
	
	/**
	 * Returns the method name to be targeted of the service
	 * @return
	 */
	String getMethodTarget();
	
	/**
	 * Returns <code>true</code> if operation can be requested only through
	 * the secure protocol(such as HTTPS), otherwise <code>false</code>
	 * 
	 * @return
	 */
	boolean isSecureProtocolRequiredToInspect();
	
	/**
	 * Returns <code>true</code> if operation can be called only through
	 * the secure protocol(such as HTTPS), otherwise <code>false</code>
	 * 
	 * @return
	 */
	boolean isSecureProtocolRequiredToUse();
	
	/**
	 * Returns true if this operation is accessed from remote platforms
	 * 
	 * @return true if this operation is remotly invokable 
	 */
	boolean isRemoteAccessEnabled();
	
	/**
	 * Returns description of this operation
	 * 
	 * @return description
	 */
	String getDescription();
	
	/**
	 * Returns <code>true</code> if this service needs to be authanticated to 
	 * read its meta data(such as name, locator etc.). If not, returns 
	 * <code>false</code>
	 * 
	 * @return
	 */
	boolean isAuthenticationRequiredToInspect();

	/**
	 * Returns <code>true</code> if this operation needs to be authenticated
	 * to be called, if not returns <code>false</code>
	 * 
	 * @return
	 */
	boolean isAuthenticationRequiredToUse();

	/**
	 * Returns a list of the role names that allowed to look at the meta
	 * data of this service(such as name, locator etc.). If inspection of the
	 * meta data of this service doesn't need any specific role, then returns
	 * <code>null</code>
	 * This role list depends on the <code>isAuthenticationRequiredToInspect</code>
	 * status. If <code>isAuthenticationRequiredToInspect</code> returns 
	 * <code>false</code> then the result value of this getter must be
	 * <code>null</code>
	 * 
	 * 
	 * @return
	 */
	List<String> getAuthorizedRolesToInspect();
	
	/**
	 * Returns a list of the role names that allowed to call this operation
	 * If there is no specific role list for this service then returns 
	 * <code>null</code>
	 * This role list depends on the <code>isAuthenticationRequiredToUse</code>
	 * status.  If <code>isAuthenticationRequiredToUse</code> returns 
	 * <code>false</code> then the result value of this getter must be
	 * <code>null</code>
	 * 
	 * @return
	 */	
	List<String> getAuthorizedRolesToUse();

}
