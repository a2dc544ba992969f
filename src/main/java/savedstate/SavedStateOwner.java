package savedstate;

import androidx.lifecycle.t_2;

import c0.e;

/**
 * Owner that exposes a saved-state registry as well as the t_2 contract.
 */
public interface SavedStateOwner extends t_2 {
    e getSavedStateRegistry();
}
