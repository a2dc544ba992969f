package savedstate;

import androidx.lifecycle.LifecycleOwner;

import androidx.savedstate.SavedStateRegistry;

/**
 * Owner that exposes a saved-state registry as well as the LifecycleOwner contract.
 */
public interface SavedStateOwner extends LifecycleOwner {
    SavedStateRegistry getSavedStateRegistry();
}
