package coroutine;

import eh.l_2;
import eh.p_2;

import ek.j_2;

import sg.n_2;
import sg.o_2;
import sg.x_2;

import wg.d_2;

/**
 * 针对 {@link wg.d_2} 的 Kotlin 工具方法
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
    public static final void startCoroutine(p_2 block, Object receiver, d_2 completion, l_2 onCancellation) {
        try {
            // Any Throwable from building or starting the coroutine is caught below, so completion
            // always hears about a failed start.
            d_2 intercepted = xg.b_2.b(xg.b_2.a(block, receiver, completion));
            n_2.a_2 companion = n_2.b;
            // onCancellation is passed through unchanged and may be null when the masked overload
            // drops it.
            j_2.b(intercepted, n_2.b(x_2.a), onCancellation);
        } catch (Throwable t) {
            resumeWithException(completion, t);
        }
    }

    /**
     * 带默认参数的版本：掩码第 3 位置位时不使用取消回调
     */
    public static void startCoroutine(
        p_2 block,
        Object receiver,
        d_2 completion,
        l_2 onCancellation,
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
    public static final void resumeCoroutine(d_2 continuation, d_2 completion) {
        try {
            final d_2 intercepted = xg.b_2.b(continuation);
            n_2.a_2 companion = n_2.b;
            final Object o = n_2.b(x_2.a);
            j_2.c(intercepted, o, null, 2, null);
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
    private static final void resumeWithException(d_2 completion, Throwable exception) {
        n_2.a_2 companion = n_2.b;
        // Completion gets the failure before the rethrow, so it has a result even though the
        // caller also receives the exception.
        completion.resumeWith(n_2.b(o_2.a(exception)));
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
