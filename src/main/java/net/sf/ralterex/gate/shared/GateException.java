package net.sf.ralterex.gate.shared;

/**
 * General exception class that used by Gate component to indicate failure
 * cases. 
 * 
 * We recommend to throw this exception type as parent for your own exception
 * types during the component, service and operation invocations. Gate will do
 * its best to propagate this exception type to relevant clients. But if you
 * use this parent GateException type directly, we recommend to set its code 
 * and/or category.
 * 
 *
 */
public class GateException extends Exception {
	
	private static final long serialVersionUID = 3563944983456221551L;

	/**
	 * Generic exception types category code
	 */
	public static final transient int CATEGORY_GENERIC = 0;
	
	/**
	 * Component related exceptions category code
	 */
	public static final transient int CATEGORY_COMPONENT = 1;
	
	/**
	 * Security related exceptions category code
	 */
	public static final transient int CATEGORY_SECURITY = 2;
	
	/**
	 * Registry related exceptions category code
	 */
	public static final transient int CATEGORY_REGISTRY = 3;

	/**
	 * Service related exceptions category code
	 */
	public static final transient int CATEGORY_SERVICE = 4;
	
	
	/**
	 * Generic exception code
	 */
	public static final transient int CODE_GENERIC = 0;
	/**
	 * Exception raised by Gate Context initialization process
	 */
	public static final transient int CODE_GENERIC_CONTEXT_INITIALIZATION = 1;
	/**
	 * Exceptions raised by Gate interceptor implementations
	 */
	public static final transient int CODE_GENERIC_INTERCEPTOR = 2;
	/**
	 * Parsing error while working with XML
	 */
	public static final transient int CODE_GENERIC_PARSING = 10;
	/**
	 * Invalid argument declared in component descriptor's constructor definition
	 */
	public static final transient int CODE_GENERIC_INVALID_ARGUMENT = 11;
	/**
	 * Argument transformation error
	 */
	public static final transient int CODE_GENERIC_TRANSFORMATION = 12;
	/**
	 * Class couldn't be found by the given name
	 */
	public static final transient int CODE_GENERIC_CLASS_NOT_FOUND = 13;
	/**
	 * Invalid class 
	 */
	public static final transient int CODE_GENERIC_INVALID_CLASS = 14;
	/**
	 * Unimplemented feature
	 */
	public static final transient int CODE_UNIMPLEMENTED = 15;
	
	/**
	 * Component is not found
	 */
	public static final transient int CODE_COMPONENT_NOT_FOUND = 101;
	/**
	 * Component initialization failed
	 */
	public static final transient int CODE_COMPONENT_INITIALIZATION = 102;
	
	
	
	/**
	 * Client needs to be authenticated to call any operation on this
	 * component/service/operation
	 */
	public static final transient int CODE_SECURITY_AUTHENTICATION_REQUIRED = 201;
	/**
 	 * Client is not authorized to use
	 */
	public static final transient int CODE_SECURITY_NOT_AUTHORIZED = 202;
	/**
	 * Secure protocol is required!
	 */
	public static final transient int CODE_SECURITY_PROTOCOL_SECURITY_REQUIRED = 203;
	/**
	 * Login process is failed
	 */
	public static final transient int CODE_SECURITY_LOGIN_FAILED = 204;
	/**
	 * Logout process is failed
	 */
	public static final transient int CODE_SECURITY_LOGOUT_FAILED = 205;
	
	
	
	/**
	 * Component, service or operation is already registered under different context 
	 */
	public static final transient int CODE_REGISTRY_ALREADY_REGISTERED = 301;
	/**
	 * Component, service or operation is not registered yet!
	 */
	public static final transient int CODE_REGISTRY_NOT_REGISTERED = 302;
	/**
	 * Operation is not found
	 */
	public static final transient int CODE_REGISTRY_OPERATION_NOT_FOUND = 303;
	/**
	 * Service is not found
	 */
	public static final transient int CODE_REGISTRY_SERVICE_NOT_FOUND = 304;
	/**
	 * Locator is not found
	 */
	public static final transient int CODE_REGISTRY_LOCATOR_NOT_FOUND = 305;
	/*
	 * Component descriptor or some config part is not well defined
	 */
	public static final transient int CODE_REGISTRY_NOT_WELL_DEFINED = 306;
	/**
	 * Unexpected registry exception
	 */
	public static final transient int CODE_REGISTRY_UNEXPECTED = 307;
	
	
	
	/**
	 * Expected type doesn't match with the service found. 
	 */
	public static final transient int CODE_SERVICE_EXPECTED = 401;
	/**
	 * Unexpected service
	 */
	public static final transient int CODE_SERVICE_UNEXPECTED = 402;
	/**
	 * Service or operation is defined to be used on local environment only.
	 */
	public static final transient int CODE_SERVICE_LOCAL_USE_ONLY = 403;
	
	
	
	/**
	 * Stays CODE_GENERIC until code() is given a non-negative value; there is no other setter, so
	 * a subclass or caller that never calls code() reports 0.
	 */
	private int code = CODE_GENERIC;
	
	/**
	 * Never set on its own: code() derives it from the code, so it cannot disagree with the code
	 * through the public methods.
	 */
	private int category = CATEGORY_GENERIC;
	
	/**
	 * Construct this exception class with the given message and cause 
	 * 
	 * @param msg message
	 * @param cause cause of the exception raised
	 */
	public GateException(String msg, Throwable cause) {
		// Code and category keep their generic defaults until code() is called.
		super(msg, cause);
	}
	
	/**
	 * Construct this exception class with the given message 
	 * 
	 * @param msg message
	 */
	public GateException(String msg) {
		super(msg);
	}
	
	/**
	 * Construct this exception class. 
	 */
	public GateException() {
		super();
	}

	/**
	 * Sets the exception code and locates the category
	 * 
	 * @param code
	 * @return this instance of GateException so the setter can be chained
	 */
	public GateException code(int code) {
		
		// A negative code is ignored and leaves both code and category as they were, so the call
		// still chains but changes nothing.
		if(code < 0) {
			return this;
		}
		
		this.code = code;
		
		// The category is the hundreds digit of the code: 203 gives 2 (security), 305 gives 3
		// (registry), 15 gives 0. Codes 500 and above give categories with no constant, e.g. 512
		// gives 5.
		this.category = code < 100 ? CATEGORY_GENERIC: (code/100);
		
		// Returning this lets callers write throw new GateException(msg).code(...) in one
		// expression.
		return this;
	}
	
	/**
	 * Returns the exception code if there is set, otherwise it returns the 
	 * default value {@link GateException#CODE_GENERIC}
	 * 
	 * @return code
	 */
	public int getCode() {
		return this.code;
	}
	
	/**
	 * Returns the exception category if it is set, otherwise it returns the 
	 * default value {@link GateException#CATEGORY_GENERIC}
	 * 
	 * @return category number
	 */
	public int getCategory() {
		return this.category;
	}
	
}
