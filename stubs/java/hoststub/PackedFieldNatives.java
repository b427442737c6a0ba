/*
 * Stand-in for the VM natives of com.ibm.jvm.packed.reflect.PackedField, which this host's JVM
 * lacks. The stand-in native library (stubs/native/vmstubs.c) binds each native to a method here.
 */
package hoststub;

import com.ibm.jvm.packed.Length;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;

import sun.misc.Unsafe;

final class PackedFieldNatives {

	private static final Unsafe unsafe = AccessController.doPrivileged((PrivilegedAction<Unsafe>)() -> {
		try {
			Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
			theUnsafe.setAccessible(true);
			return (Unsafe)theUnsafe.get(null);
		} catch (ReflectiveOperationException e) {
			throw new ExceptionInInitializerError(e);
		}
	});

	/** Packed objects are plain Java objects here, so a field's offset is the JVM's own. */
	static long fieldOffset(Field field) {
		return unsafe.objectFieldOffset(field);
	}

	/** The length that the field's @Length gives. */
	static int arrayLength(Field field) {
		return field.getAnnotation(Length.class).value();
	}

	/**
	 * The VM's lookups make no security checks; those are the caller's. The stand-in's are made
	 * privileged, so that a security manager weighs only this library's own code.
	 */
	static Field[] declaredFields(Class<?> clazz) {
		return AccessController.doPrivileged((PrivilegedAction<Field[]>)clazz::getDeclaredFields);
	}

	/** The public fields of clazz, declared and inherited, in the order that Class.getField searches them. */
	static Field[] fields(Class<?> clazz) {
		return AccessController.doPrivileged((PrivilegedAction<Field[]>)clazz::getFields);
	}

	/** The field that clazz declares under name, or null. */
	static Field declaredField(Class<?> clazz, String name) {
		return named(declaredFields(clazz), name);
	}

	/** The public field, declared or inherited, that clazz has under name, or null. */
	static Field field(Class<?> clazz, String name) {
		return named(fields(clazz), name);
	}

	private static Field named(Field[] fields, String name) {
		for (Field field : fields) {
			if (field.getName().equals(name)) {
				return field;
			}
		}
		return null;
	}
}
