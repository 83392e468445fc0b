package handlers;

import io.nekohasekai.libbox.NetworkQualityTest;
import io.nekohasekai.libbox.NetworkQualityTestSession;
import io.nekohasekai.libbox.STUNTest;
import io.nekohasekai.libbox.STUNTestSession;

import java.util.concurrent.CancellationException;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.BuildersKt;

/**
 * Kind 2 runs the suspend block in target to its end on the calling thread; kinds 3 to 6 stop
 * what target holds: a network quality session (3) or test (4), a STUN session (5) or test (6).
 */
public final class ServiceRequest implements Function0 {
    public final int kind;
    public final Object target;

    public ServiceRequest(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 2:
                try {
                    return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> ((Function1) target).invoke(continuation));
                } catch (InterruptedException e) {
                    throw new CancellationException("interrupted");
                }
            case 3:
                ((NetworkQualityTestSession) target).cancel();
                break;
            case 4:
                ((NetworkQualityTest) target).cancel();
                break;
            case 5:
                ((STUNTestSession) target).cancel();
                break;
            default:
                ((STUNTest) target).cancel();
                break;
        }
        return Unit.INSTANCE;
    }
}
