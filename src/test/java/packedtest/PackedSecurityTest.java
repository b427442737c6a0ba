package packedtest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.jvm.packed.PackedObject;
import com.ibm.jvm.packed.reflect.PackedField;

import org.junit.jupiter.api.Test;

import example.Example;

/** A security manager that forbids declared-member access. */
public class PackedSecurityTest {

	/** Packed classes that nothing constructs before the manager is in force. */
	public static class In extends PackedObject {
		public int a;
	}

	public static class Out extends PackedObject {
		public In in;
		public long b;
	}

	@Test
	public void declaredLookupsOfAnotherLoadersClassThrowSecurityException() throws Exception {
		// Example.Point is on the boot class path; this test's class loader is another, and its
		// code does not hold the permission.
		System.setSecurityManager(new Example.NoDeclaredMemberAccess());
		try {
			// Declared lookups of a class from another loader need the permission the manager
			// denies; the public lookups below do not.
			assertThrows(SecurityException.class, () -> PackedField.getDeclaredField(Example.Point.class, "x"));
			assertThrows(SecurityException.class, () -> PackedField.getDeclaredFields(Example.Point.class));
			assertEquals("x", PackedField.getField(Example.Point.class, "x").getName());
			assertEquals(2, PackedField.getFields(Example.Point.class).length);
			// A declared lookup of a class from this test's own loader passes without the
			// permission.
			assertEquals("v", PackedField.getDeclaredField(PackedFieldTest.Inner.class, "v").getName());

			// The library's own set-up is privileged: code without the permission still constructs
			// its packed objects and reaches its own declared fields.
			final Out out = new Out();
			final PackedField b = PackedField.getDeclaredField(Out.class, "b");
			b.setInt(out, 5);
			assertEquals(5L, b.getLong(out));
			// Construction filled the nested In while the manager was in force.
			assertEquals(0, out.in.a);
		} finally {
			// Reset in finally, so later tests in this JVM run without the manager.
			System.setSecurityManager(null);
		}
	}
}
