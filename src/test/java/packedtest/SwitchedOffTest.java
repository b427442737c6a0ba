/*
 * Checks behaviour in a JVM started with packed support off. Every PackedField lookup, even one
 * given a null class, throws UnsupportedOperationException with one fixed message, while packed
 * classes can still be constructed. A second test checks that the no-hardware-crypt property
 * leaves the AES unit reporting no hardware support.
 */
package packedtest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.jvm.packed.PackedObject;
import com.ibm.jvm.packed.reflect.PackedField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import example.Example;

/**
 * Runs in a JVM started with packed support off and -Dcom.ibm.jit.crypto.nohardwarecrypt=true.
 */
public class SwitchedOffTest {

	public static class Point extends PackedObject {
		public int x;
		public PackedFieldTest.Inner nested;
	}

	@Test
	public void lookupsRefuseWithThePACKED1Message() {
		// getFields(null) shows that the switched-off check runs before the null check, which
		// would otherwise throw NullPointerException.
		Executable[] lookups = {
				() -> PackedField.getDeclaredField(Point.class, "x"),
				() -> PackedField.getDeclaredFields(Point.class),
				() -> PackedField.getField(Point.class, "x"),
				() -> PackedField.getFields(null),
		};
		for (Executable lookup : lookups) {
			assertEquals("Packed object support is not enabled", assertThrows(UnsupportedOperationException.class, lookup).getMessage());
		}
		// Construction still works, and the nested packed field is left null instead of being
		// filled in.
		assertNull(new Point().nested);
	}

	@Test
	public void noHardwareCryptTurnsTheAESUnitOff() {
		assertFalse(Example.aesUnit().isAESSupportedByHardware());
	}
}
