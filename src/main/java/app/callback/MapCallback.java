/*
 * Callback that hands a single untyped Map result to its implementer.
 */
package app.callback;

import java.util.Map;

public interface MapCallback {
	public void onResult(Map result);
}
