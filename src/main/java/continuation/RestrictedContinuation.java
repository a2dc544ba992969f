package continuation;

// Continuation that may only run in the empty coroutine context.
public abstract class RestrictedContinuation extends b1.a_2 {
    public RestrictedContinuation(Z0.a_2 continuation) {
        super(continuation);
        // A null continuation is accepted; any other must already run in the empty context, or
        // construction fails.
        if (continuation != null && continuation.getContext() != Z0.d_2.b) {
            throw new IllegalArgumentException("Coroutines with restricted suspension must have EmptyCoroutineContext".toString());
        }
    }

    /**
     * Always reports the empty context, whatever the wrapped continuation has.
     */
    @Override
    public Z0.c_2 getContext() {
        return Z0.d_2.b;
    }
}
