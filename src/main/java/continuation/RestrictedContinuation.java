package continuation;

// Continuation that may only run in the empty coroutine context.
public abstract class RestrictedContinuation extends kotlin.coroutines.jvm.internal.BaseContinuationImpl {
    public RestrictedContinuation(kotlin.coroutines.Continuation continuation) {
        super(continuation);
        // A null continuation is accepted; any other must already run in the empty context, or
        // construction fails.
        if (continuation != null && continuation.getContext() != kotlin.coroutines.EmptyCoroutineContext.INSTANCE) {
            throw new IllegalArgumentException("Coroutines with restricted suspension must have EmptyCoroutineContext".toString());
        }
    }

    /**
     * Always reports the empty context, whatever the wrapped continuation has.
     */
    @Override
    public kotlin.coroutines.CoroutineContext getContext() {
        return kotlin.coroutines.EmptyCoroutineContext.INSTANCE;
    }
}
