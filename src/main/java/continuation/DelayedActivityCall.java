package continuation;

import androidx.emoji2.text.r_2;

import java.lang.reflect.Method;

// Cached method lookup; EMPTY is the fallback that holds no methods.
public abstract class DelayedActivityCall {
    public static r_2 cache;
    /**
     * Shared fallback with all three methods null, for use when no lookup result is cached.
     */
    public static final r_2 EMPTY = new r_2((Method) null, (Method) null, (Method) null);
}
