/*
 * Loads three descriptor streams once for the class, one of them cut short, then registers two
 * filters. The tests check the gate end to end through CallDelegator, Registry proxies and service
 * definition lookups. They share the registered services and the static advice counter, so
 * assertions compare changes in the counter rather than absolute values. Error cases are checked
 * by the GateException code carried in the ServiceResponse, such as 303 when no operation or
 * overload matches and 201 to 203 for security refusals.
 */
package net.sf.ralterex.gate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import net.sf.ralterex.gate.shared.GateException;
import net.sf.ralterex.gate.shared.ServiceScope;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Descriptors, local calls, proxies, filters, scopes and security, loaded as a
 * program without the web loads them
 */
public class RegistryTest {

	private static final AtomicInteger advised = new AtomicInteger();

	@BeforeClass
	public static void load() {
		// The truncated document fails to parse and is logged and skipped; the streams after it
		// are still read, as the Late service shows.
		XMLConfig.registerXMLConfig(new ByteArrayInputStream("<gate><component".getBytes()));
		XMLConfig.registerXMLConfig(RegistryTest.class.getResourceAsStream("/gate/Gate.test.xml"));
		XMLConfig.registerXMLConfig(new ByteArrayInputStream(("<gate><component name='late' class='" + Shop.class.getName()
				+ "'><service name='Late'><operation name='add'/></service></component></gate>").getBytes()));
		// Reads and closes all three streams and empties the queue.
		XMLConfig.processRegisteredXMLConfig();

		// Advises only Shop.add. The before and after methods each bump the counter, so one call
		// adds 2, and before also writes an advised response header.
		Registry.registerFilter(new ServiceFilter("counting").addServiceTarget(target("Shop", "add")).addAdvice(new IExecutionAdvice() {
			public void before(ServiceRequest request) {
				advised.incrementAndGet();
				request.getClientContext().addToResponseHeader("advised", "yes");
			}

			public void after(ServiceRequest request, ServiceResponse response) {
				advised.incrementAndGet();
			}
		}));
		// Refuses every Shop.guarded call in before; the call then ends with GateException code 2
		// wrapping the IOException.
		Registry.registerFilter(new ServiceFilter().addServiceTarget(target("Shop", "guarded")).addAdvice(new IExecutionAdvice() {
			public void before(ServiceRequest request) throws Exception {
				throw new IOException("refused");
			}

			public void after(ServiceRequest request, ServiceResponse response) {
			}
		}));
	}

	private static ServiceTargetDefinition target(String service, String operation) {
		ServiceTargetDefinition target = new ServiceTargetDefinition(service);
		target.addOperationTarget(operation);
		return target;
	}

	private static ServiceResponse call(String service, String operation, IClientContext context, Object... args) {
		return CallDelegator.execute(new ServiceRequest(service, operation, args, context));
	}

	private static int code(ServiceResponse response) {
		assertFalse(response.isExceptionTypeExpected());
		// Used only for responses whose exception is a gate error rather than one the called
		// method declares.
		return ((GateException) response.getReturnedException()).getCode();
	}

	/** A client context with the given user, roles, locality and protocol security */
	private static IClientContext client(final String user, final boolean local, final boolean secure, final String... roles) {
		// Wraps a plain local context and overrides only the user, the role check, locality and
		// protocol security.
		return new WrapperClientContext(new SimpleLocalClientContext()) {
			private static final long serialVersionUID = 1L;

			public String getClientUser() {
				return user;
			}

			public boolean isUserInRole(String role) {
				return Arrays.asList(roles).contains(role);
			}

			public boolean isLocal() {
				return local;
			}

			public boolean isProtocolSecure() {
				return secure;
			}
		};
	}

	@Test
	public void descriptorRegistersWhatIsWellDefinedAndSkipsTheRest() throws GateException {
		IClientContext context = new SimpleLocalClientContext();
		ServiceDefinition shop = Registry.getServiceDefinition("Shop", context);
		assertEquals("Test shop", shop.getDescription());
		assertEquals("shop", shop.getComponentTarget());
		assertEquals("shops", shop.getLocator());
		assertEquals("accounts", shop.getProperty("owner"));
		assertEquals(ServiceScope.SINGLETON, shop.getServiceScope());
		assertEquals("sum", shop.getOperation("total").getMethodTarget());
		assertFalse(shop.getOperation("local").isRemoteAccessEnabled());
		assertEquals(Arrays.asList("admin", "root"), shop.getOperation("admin").getAuthorizedRolesToUse());
		assertTrue(shop.getOperation("secure").isSecureProtocolRequiredToUse());
		assertNull(shop.getOperation("only"));
		assertEquals(ServiceScope.SESSION, Registry.getServiceDefinition("SessionShop", context).getServiceScope());
		// LocalShop has no properties, so getPropertyKeys gives null, not an empty set.
		assertNull(Registry.getServiceDefinition("LocalShop", context).getPropertyKeys());

		assertNotNull(Registry.getServiceDefinition("Late", context));
		// Entries that fail to read are left out of the listing, while the rest of the descriptor
		// is kept.
		assertFalse(Registry.getServiceDefinitions(context).containsKey("Ghost"));
		assertFalse(Registry.getServiceDefinitions(context).containsKey("BadScope"));
	}

	@Test
	public void localCallPicksTheOverloadByArgumentTypes() {
		// With two ints the int overload of add is chosen and returns 5; with two strings the
		// String overload concatenates them to ab.
		assertEquals(5, call("Shop", "add", new SimpleLocalClientContext(), 2, 3).getReturnedValue());
		ServiceResponse response = CallDelegator.execute(new ServiceRequest("Shop", "add", new Object[] { "a", "b" }));
		assertEquals("ab", response.getReturnedValue());
		assertEquals(String.class, response.getReturnedType());
		// total is dispatched to the Java method sum, as its method attribute says, and takes the
		// int array.
		assertEquals(6, call("Shop", "total", null, new int[] { 1, 2, 3 }).getReturnedValue());
	}

	@Test
	public void localCallFailures() {
		ServiceResponse declared = call("Shop", "fail", null, true);
		assertTrue(declared.getReturnedException() instanceof IOException);
		assertTrue(declared.isExceptionTypeExpected());
		ServiceResponse undeclared = call("Shop", "fail", null, false);
		assertTrue(undeclared.getReturnedException() instanceof IllegalStateException);
		assertFalse(undeclared.isExceptionTypeExpected());

		// An unknown service gives 304. An unknown operation, a wrong argument count, or a null
		// that no fail overload accepts gives 303.
		assertEquals(304, code(call("Nowhere", "add", null, 1, 2)));
		assertEquals(303, code(call("Shop", "nothing", null, 1, 2)));
		assertEquals(303, code(call("Shop", "add", null, 1)));
		assertEquals(303, code(call("Shop", "fail", null, (Object) null)));
	}

	@Test
	public void proxyMapsOperationsAndExceptions() throws Exception {
		IClientContext context = new SimpleLocalClientContext();
		// The proxy carries the context given here, and declared and undeclared exceptions reach
		// the caller unwrapped.
		ShopApi shop = Registry.getService("Shop", ShopApi.class, context);
		assertEquals(6, shop.sum(1, 2, 3));
		assertSame(context, shop.accessClientContext());
		try {
			shop.fail(true);
			fail();
		} catch (IOException e) {
			assertEquals("declared", e.getMessage());
		}
		try {
			shop.fail(false);
			fail();
		} catch (IllegalStateException e) {
			assertEquals("undeclared", e.getMessage());
		}
		try {
			shop.missing();
			fail();
		} catch (GateException e) {
			assertEquals(402, e.getCode());
			// A proxy method with no matching operation raises 402, holding the dispatcher's 303
			// as its cause.
			assertEquals(303, ((GateException) e.getCause()).getCode());
		}
	}

	@Test
	public void filterAdvisesMatchingCallsOnly() {
		IClientContext context = new SimpleLocalClientContext();
		int before = advised.get();
		assertEquals(3, call("Shop", "add", context, 1, 2).getReturnedValue());
		// One advised call raises the counter by 2 and leaves the header in the caller's context.
		assertEquals(before + 2, advised.get());
		assertEquals("yes", context.getFromResponseHeader("advised"));

		assertEquals(3, call("Shop", "echo", null, 1, 2).getReturnedValue());
		// echo is not a filter target, so the counter stays unchanged.
		assertEquals(before + 2, advised.get());

		ServiceResponse refused = call("Shop", "guarded", null, 1, 2);
		assertEquals(2, code(refused));
		assertTrue(refused.getReturnedException().getCause() instanceof IOException);
	}

	@Test
	public void scopesKeepInstancesPerPlatformSessionAndRequest() {
		final IClientContext session = new SimpleLocalClientContext();
		// a new request stage on every call, the same session stage
		IClientContext requests = new WrapperClientContext(session) {
			private static final long serialVersionUID = 1L;

			public IDataStage getDataStage(IDataStage.Scope type) {
				return type == IDataStage.Scope.REQUEST ? new SimpleConcurrentDataStage(type) : session.getDataStage(type);
			}
		};
		IClientContext other = new SimpleLocalClientContext();

		// The SINGLETON Shop yields one instance for unrelated contexts, SessionShop one per
		// session, and RequestShop one per request stage. The plain session context keeps its
		// request stage between calls, but the wrapper doesn't.
		assertEquals(call("Shop", "id", requests).getReturnedValue(), call("Shop", "id", other).getReturnedValue());
		assertEquals(call("SessionShop", "id", requests).getReturnedValue(), call("SessionShop", "id", requests).getReturnedValue());
		assertNotEquals(call("SessionShop", "id", requests).getReturnedValue(), call("SessionShop", "id", other).getReturnedValue());
		assertEquals(call("RequestShop", "id", session).getReturnedValue(), call("RequestShop", "id", session).getReturnedValue());
		assertNotEquals(call("RequestShop", "id", requests).getReturnedValue(), call("RequestShop", "id", requests).getReturnedValue());
	}

	@Test
	public void securityRefusesUseAndInspection() throws GateException {
		// With no context there is no user, so admin refuses with 201. User bob lacks admin and
		// root and gets 202, while ann, with root, gets the result.
		assertEquals(201, code(call("Shop", "admin", null, 1, 2)));
		assertEquals(202, code(call("Shop", "admin", client("bob", true, true, "clerk"), 1, 2)));
		assertEquals(3, call("Shop", "admin", client("ann", true, true, "root"), 1, 2).getReturnedValue());
		// An insecure protocol refuses the secure operation with 203. A non-local client is
		// refused with 403, whether remote access is off for the whole service or only for the
		// operation.
		assertEquals(203, code(call("Shop", "secure", client(null, true, false), 1, 2)));
		assertEquals(403, code(call("LocalShop", "add", client(null, false, true), 1, 2)));
		assertEquals(403, code(call("Shop", "local", client(null, false, true), 1, 2)));
		// A call without a context reaches the local-only operation.
		assertEquals(3, call("Shop", "local", null, 1, 2).getReturnedValue());

		// Hidden is left out of the listing for an anonymous client but shown to ann with role
		// admin, and a direct lookup by a clerk fails with 202.
		assertFalse(Registry.getServiceDefinitions(new SimpleLocalClientContext()).containsKey("Hidden"));
		assertTrue(Registry.getServiceDefinitions(client("ann", true, true, "admin")).containsKey("Hidden"));
		try {
			Registry.getServiceDefinition("Hidden", client("bob", true, true, "clerk"));
			fail();
		} catch (GateException e) {
			assertEquals(202, e.getCode());
		}
	}
}
