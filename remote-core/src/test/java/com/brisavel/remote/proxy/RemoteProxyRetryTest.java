/*
 * Tests RemoteProxy retries through an Answer annotation whose Invoke handler throws for the first
 * `failures` attempts and then sets "ok:" plus the first argument. The handler is a shared
 * singleton, so it reports to the test through static fields. Counters are reset before each test,
 * while each test sets failures itself. Three interfaces cover the default @Retry, a custom
 * strategy, and no retry.
 */
package com.brisavel.remote.proxy;

import com.brisavel.remote.annotation.RemoteLifeCycle;
import com.brisavel.remote.annotation.Retry;
import com.brisavel.remote.context.RemoteMethodConfig;
import com.brisavel.remote.context.RemoteMethodParameter;
import com.brisavel.remote.context.RemoteReqContext;
import com.brisavel.remote.context.RemoteResContext;
import com.brisavel.remote.lifecycle.RetryStrategy;
import com.brisavel.remote.lifecycle.callback.Invoke;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class RemoteProxyRetryTest {
    /** how many attempts fail before the handler answers */
    static int failures;
    /**
     * Counts Invoke calls across all attempts of a call.
     */
    static final AtomicInteger ATTEMPTS = new AtomicInteger();
    static final List<Integer> STRATEGY_SEEN = new ArrayList<>();

    @Retention(RetentionPolicy.RUNTIME)
    @RemoteLifeCycle(Answer.AnswerLifeCycle.class)
    @interface Answer {
        /**
         * Both the lifecycle handler and the Invoke callback; doInit needs no configuration.
         */
        final class AnswerLifeCycle implements RemoteLifeCycle.LifeCycleHandler<Answer>, Invoke {
            @Override
            public void doInit(RemoteMethodConfig methodConfig, RemoteMethodParameter methodParameter, Answer annotation) {
            }

            @Override
            public void invoke(Object data, RemoteMethodConfig methodConfig, RemoteReqContext req, RemoteResContext res, Object[] args) {
                // With failures = 2, attempts 1 and 2 throw and attempt 3 returns "ok:a".
                if (ATTEMPTS.incrementAndGet() <= failures)
                    throw new IllegalStateException("attempt failed");
                res.setData("ok:" + args[0]);
            }
        }
    }

    /** repeats while fewer than 3 attempts ran, whatever the attempt gave */
    public static class ThreeAttempts extends RetryStrategy {
        @Override
        public void onRetry(Object data, RemoteMethodConfig methodConfig, RemoteReqContext req, RemoteResContext res, Object[] args) {
            // Records the request's retry count at the start of each attempt; the test checks only
            // how many were recorded.
            STRATEGY_SEEN.add(req.retryTimes());
        }

        @Override
        public boolean retryWhen(Object data, RemoteMethodConfig methodConfig, RemoteReqContext req, RemoteResContext res, Object[] args) {
            return req.retryTimes() < 3;
        }
    }

    @Answer
    @Retry
    interface DefaultRetry {
        String call(String name);
    }

    @Answer
    interface NoRetry {
        String call(String name);
    }

    @Answer
    interface StrategyRetry {
        /**
         * The limit of 5 is never reached, because the strategy stops the repeats at 3 attempts.
         */
        @Retry(value = 5, classes = ThreeAttempts.class)
        String call(String name);
    }

    @BeforeEach
    void reset() {
        ATTEMPTS.set(0);
        STRATEGY_SEEN.clear();
    }

    @Test
    void defaultRetryRepeatsFailedAttemptsUntilTheLimit() {
        failures = 2;
        assertEquals("ok:a", RemoteProxy.create(DefaultRetry.class).call("a"));
        assertEquals(3, ATTEMPTS.get());

        ATTEMPTS.set(0);
        // Always failing: the call ends after 3 attempts with the limit message rather than the
        // handler's exception.
        failures = Integer.MAX_VALUE;
        RuntimeException e = assertThrows(RuntimeException.class, () -> RemoteProxy.create(DefaultRetry.class).call("a"));
        assertEquals("达到最大重试次数：3", e.getMessage());
        assertEquals(3, ATTEMPTS.get());
    }

    @Test
    void strategyDecidesAndSeesEveryAttempt() {
        // The first attempt already succeeds, yet the strategy's RetryWhen alone drives two more
        // attempts, and onRetry sees all three.
        failures = 0;
        assertEquals("ok:b", RemoteProxy.create(StrategyRetry.class).call("b"));
        assertEquals(3, ATTEMPTS.get());
        assertEquals(3, STRATEGY_SEEN.size());
    }

    @Test
    void withoutRetryTheFailureReachesTheCaller() {
        // No @Retry means retryable is false, so there is one attempt and the unwrapped
        // IllegalStateException reaches the caller.
        failures = 1;
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> RemoteProxy.create(NoRetry.class).call("c"));
        assertEquals("attempt failed", e.getMessage());
        assertEquals(1, ATTEMPTS.get());
    }
}
