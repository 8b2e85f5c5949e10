package net.sf.ralterex.gate.shared;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * System component service descriptor interface
 * 
 *
 */
public interface IServiceDefinition extends Serializable {
	
	/**
	 * Returns service specific properties' keys if there are, otherwise 
	 * returns null.
	 * 
	 * @return properties keys
	 */
	Set<String> getPropertyKeys();
	
	/**
	 * Returns service specific property value from the given parameter name
	 * 
	 * @param key
	 * @return value of the property
	 */
	String getProperty(String key);
	
	/**
	 * Returns the name of this service definition
	 * 
	 * @return name
	 */
	String getName();
	
	/**
	 * Returns locator name of this service instance
	 * 
	 * @return locator
	 */
	String getLocator();
	
	/**
	 * Returns system component target of this service
	 * 
	 * @return component name
	 */
	String getComponentTarget();

	/**
	 * @return the serviceScope
	 */
	ServiceScope getServiceScope();
	
	/**
	 * @return the lazy
	 */
	boolean isLazy();
	
	/**
	 * Returns description of this service
	 * 
	 * @return description
	 */
	String getDescription();
	
	/**
	 * Returns <code>true</code> if this service needs to be authenticated to 
	 * read its meta data(such as name, locator etc.). If not, returns false.
	 * 
	 * @return
	 */
	boolean isAuthenticationRequiredToInspect();

	/**
	 * Returns <code>true</code> if this service needs to be authenticated to 
	 * be used, if not returns <code>false</code> 
	 * 
	 * @return
	 */
	boolean isAuthenticationRequiredToUse();
	
	/**
	 * Returns <code>true</code> if service connection needs to go over secure
	 * protocol to read its meta data(such as name, locator etc.).
	 * If not, returns <code>false</code>.
	 * 
	 * @return
	 */
	boolean isSecureProtocolRequiredToInspect();
	
	/**
	 * Returns <code>true</code> if this service connection needs to go over 
	 * secure protocol to be used, if not returns <code>false</code> 
	 * 
	 * @return
	 */
	boolean isSecureProtocolRequiredToUse();
	
	/**
	 * Returns true if this service is accessed from remote platforms
	 * 
	 * @return true if this service is remotely invokable 
	 */
	boolean isRemoteAccessEnabled();
	
	/**
	 * Returns a list of the role names that allowed to look at the meta
	 * data of this service(such as name, locator etc.). If inspection of the
	 * meta data of this service doesn't need any specific role, then returns
	 * <code>null</code>
	 * This role list depends on the isAuthenticationRequiredToInspect status.
	 * If isAuthenticationRequiredToInspect returns <code>false</code> then the
	 * result value of this getter must be <code>null</code>
	 * 
	 * 
	 * @return
	 */
	List<String> getAuthorizedRolesToInspect();
	
	/**
	 * Returns a list of the role names that allowed to use this service 
	 * If there is no specific role list for this service then returns 
	 * <code>null</code>
	 * This role list depends on the isAuthenticationRequiredToUse status.
	 * If isAuthenticationRequiredToUse returns <code>false</code> then the
	 * result value of this getter must be <code>null</code>
	 * 
	 * @return
	 */	
	List<String> getAuthorizedRolesToUse();
	
	/**
	 * Returns definition collection of this service
	 * 
	 * @return collection of method definitions
	 */
	Collection<IOperationDefinition> getOperationDefinitions();
	
	/**
	 * Returns the operation definition of this service with the given name
	 * 
	 * @param name
	 * @return operation definition
	 */
	IOperationDefinition getOperationDefinition(String name);
}
