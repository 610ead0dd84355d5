package com.solledor.fallback;

import com.solledor.StateStreamMod;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fallback manager for StateStream modules.
 *
 * <p>
 * If any module's enabled flag flips from {@code true} to {@code false} due to
 * an exception (caught and converted to a warning log rather than a crash),
 * this handler ensures vanilla behavior is restored and the server continues
 * running.
 *
 * <ul>
 * <li>All modules are independently disable-able.</li>
 * <li>All disables are logged at WARN level with context.</li>
 * </ul>
 */
public final class FallbackHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger("StateStream/Fallback");

    private static final String ISSUE_URL = "https://tracker.example/issues";

    private FallbackHandler() {
    }

    /**
     * Disables a module after an error and logs the disable event.
     *
     * @param moduleName  human-readable module name (e.g. "JIT BlockState Cache")
     * @param enabledFlag the module's enabled flag; set to false
     * @param cause       the exception that triggered the disable
     */
    public static void handleModuleFailure(
            String moduleName,
            AtomicBoolean enabledFlag,
            Throwable cause) {
        // The flag is cleared before logging, so callers on other threads take the fallback from
        // here on; nothing in this class sets it back to true.
        enabledFlag.set(false);
        LOGGER.warn(
                "[StateStream] {} encountered an error and has been disabled for this session. " +
                        "Vanilla behavior restored. Please report this at {}.",
                moduleName, ISSUE_URL);
        // The stack trace is logged only with debug logging on; otherwise just the module name
        // appears.
        if (StateStreamMod.getConfig() != null && StateStreamMod.getConfig().debugLogging) {
            LOGGER.warn("[StateStream] Cause:", cause);
        }
    }

    /**
     * Wraps a module operation with automatic fallback.
     * If {@code optimizedAction} throws, the flag is disabled and
     * {@code fallbackAction} is executed instead.
     *
     * @param moduleName      name for logging
     * @param enabledFlag     the module's enabled flag
     * @param optimizedAction the new optimized code path
     * @param fallbackAction  the original vanilla code path
     */
    public static <T> T runWithFallback(
            String moduleName,
            AtomicBoolean enabledFlag,
            Supplier<T> optimizedAction,
            Supplier<T> fallbackAction) {
        // A disabled module goes straight to the fallback without touching the optimized action.
        if (!enabledFlag.get()) {
            return fallbackAction.get();
        }
        // Only Exception is caught: an Error from optimizedAction propagates and leaves the module
        // enabled. Effects it made before throwing stay, and the fallback runs after them; an
        // exception from the fallback reaches the caller.
        try {
            return optimizedAction.get();
        } catch (Exception ex) {
            handleModuleFailure(moduleName, enabledFlag, ex);
            return fallbackAction.get();
        }
    }

    /**
     * Void variant of {@link #runWithFallback}.
     *
     * @param moduleName      name for logging
     * @param enabledFlag     the module's enabled flag
     * @param optimizedAction the new optimized code path
     * @param fallbackAction  the original vanilla code path
     */
    public static void runWithFallbackVoid(
            String moduleName,
            AtomicBoolean enabledFlag,
            Runnable optimizedAction,
            Runnable fallbackAction) {
        if (!enabledFlag.get()) {
            fallbackAction.run();
            return;
        }
        // Same rules as runWithFallback: Errors propagate, and the fallback runs after any partial
        // work.
        try {
            optimizedAction.run();
        } catch (Exception ex) {
            handleModuleFailure(moduleName, enabledFlag, ex);
            fallbackAction.run();
        }
    }
}
