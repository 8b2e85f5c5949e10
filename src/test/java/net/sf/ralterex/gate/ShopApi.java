package net.sf.ralterex.gate;

import java.io.IOException;

import net.sf.ralterex.gate.shared.GateException;

/**
 * Typed view of the Shop service for proxies
 */
public interface ShopApi {

	int sum(int... numbers);

	void fail(boolean declared) throws IOException;

	/**
	 * Shop declares no missing() or accessClientContext(). Only sum and fail match its methods.
	 */
	int missing() throws GateException;

	IClientContext accessClientContext();
}
