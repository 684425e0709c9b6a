package coroutine;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

/**
 * 针对 {@link Continuation} 的 Kotlin 工具方法
 */
public abstract class CoroutineKt {
    /**
     * 以可取消的方式启动协程，出错时以该异常恢复完成体并重新抛出
     *
     * @param block 协程体
     * @param receiver 接收者
     * @param completion 完成体
     * @param onCancellation 取消回调
     */
    public static final void startCoroutine(Function2 block, Object receiver, Continuation completion, Function1 onCancellation) {
        try {
            // Any Throwable from building or starting the coroutine is caught below, so completion
            // always hears about a failed start.
            Continuation intercepted = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, receiver, completion));
            Result.Companion companion = Result.Companion;
            // Result.success(Unit) is Unit itself once erased. kotlinx-coroutines 1.10 takes no
            // cancellation callback here, so onCancellation goes unused.
            DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE);
        } catch (Throwable t) {
            resumeWithException(completion, t);
        }
    }

    /**
     * 带默认参数的版本：掩码第 3 位置位时不使用取消回调
     */
    public static void startCoroutine(
        Function2 block,
        Object receiver,
        Continuation completion,
        Function1 onCancellation,
        int mask,
        Object marker
        ) {
        // Only the bit with value 4 is tested, and it discards the supplied callback. Other mask
        // bits change nothing.
        if ((4 & mask) != 0) {
            onCancellation = null;
        }
        startCoroutine(block, receiver, completion, onCancellation);
    }

    /**
     * 以可取消的方式恢复已拦截的协程，出错时以该异常恢复完成体并重新抛出
     *
     * @param continuation 要恢复的协程
     * @param completion 完成体
     */
    public static final void resumeCoroutine(Continuation continuation, Continuation completion) {
        try {
            final Continuation intercepted = IntrinsicsKt.intercepted(continuation);
            Result.Companion companion = Result.Companion;
            final Object o = Unit.INSTANCE;
            DispatchedContinuationKt.resumeCancellableWith(intercepted, o);
        } catch (Throwable t) {
            resumeWithException(completion, t);
        }
    }

    /**
     * 以异常结果恢复完成体，然后重新抛出该异常
     *
     * @param completion 完成体
     * @param exception 异常
     */
    private static final void resumeWithException(Continuation completion, Throwable exception) {
        Result.Companion companion = Result.Companion;
        // Completion gets the failure before the rethrow, so it has a result even though the
        // caller also receives the exception.
        completion.resumeWith(ResultKt.createFailure(exception));
        throw CoroutineKt.<RuntimeException>sneakyThrow(exception);
    }

    // 不声明受检异常地重新抛出任意异常
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        // The cast is erased at run time, so the original Throwable is thrown unchanged, checked
        // or not. The RuntimeException return type only lets callers write throw.
        throw (E) thrown;
    }
}
