package com.dokar.quickjs.util;

import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.sync.Mutex;

public final class Mutex_extKt {
    /**
     * Runs block while holding mutex and always unlocks afterwards, even if block throws; blocks
     * the thread instead of suspending.
     */
    public static final <T> T withLockSync(Mutex mutex, Function0 block) {
        try {
            // Spin without suspending until the lock is taken, yielding the thread between attempts
            while (!mutex.tryLock()) {
                Mutex_ext_jniKt.yieldThread();
            }
            return (T) block.invoke();
        } finally {
            mutex.unlock(null);
        }
    }
}
