/*
 * Stand-in for the JDK 8 internal class sun.reflect.Reflection, which JDK 17 lacks.
 * It is compiled and run patched into module jdk.unsupported (--patch-module).
 */
package sun.reflect;

import java.security.AccessController;
import java.security.PrivilegedAction;

public class Reflection {

	private static final StackWalker walker = AccessController.doPrivileged(
			(PrivilegedAction<StackWalker>)() -> StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE));

	/**
	 * Returns the class of the caller of the method that called this one. Reflection frames are
	 * skipped, so a call made through Method.invoke reports the class that called invoke.
	 */
	public static Class<?> getCallerClass() {
		// Frame 0 is this method, frame 1 the caller-sensitive method, frame 2 its caller.
		return walker.walk(frames -> frames.skip(2).findFirst())
				.map(StackWalker.StackFrame::getDeclaringClass)
				.orElse(null);
	}
}
