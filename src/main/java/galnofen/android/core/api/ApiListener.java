/*
 * Outcome callbacks an Api reports to; ApiManager implements both.
 */
package galnofen.android.core.api;

import java.util.List;

import galnofen.android.GalnofenException;

public interface ApiListener {
	void apiFailed(final Api api, List<GalnofenException> exceptions);
	void apiSuccess(final Api api);
}
