/*
 * Extends Robolectric's runner so that AppTestSupport.afterTest runs after each test, inside that
 * test's sandbox, before Robolectric's own teardown.
 */
package com.norrerix.child_watch;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

/**
 * Robolectric's runner, with one step more before a test's environment is torn down (AppTestSupport.afterTest): the
 * app's threads are let finish, so that what they post lands in that test and not in the next one's start, and the
 * static state that the app's start sets goes back to its first value.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        // afterTest must stay public, static and take no arguments, because it is found by name
        // and invoked with a null receiver.
        try {
            // The sandbox's own copy of the class, the one that the test ran with.
            bootstrappedMethod.getDeclaringClass().getClassLoader().loadClass(AppTestSupport.class.getName())
                    .getMethod("afterTest").invoke(null);
        } catch (ReflectiveOperationException e) {
            // Any failure to find or call it fails the run rather than being swallowed.
            throw new IllegalStateException(e);
        } finally {
            // Robolectric's own teardown runs even when the app step throws.
            super.afterTest(method, bootstrappedMethod);
        }
    }
}
