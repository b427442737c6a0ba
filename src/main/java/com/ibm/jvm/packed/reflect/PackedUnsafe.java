package com.ibm.jvm.packed.reflect;

import com.ibm.jvm.packed.PackedObject;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import sun.misc.Unsafe;

/**
 * Reads and writes the fields of packed objects at their offsets. Packed objects are ordinary
 * Java objects here, so the work is done by sun.misc.Unsafe.
 */
public final class PackedUnsafe {

	/**
	 * Created when the class initializes; every caller shares this one instance.
	 */
	private static final PackedUnsafe packedUnsafe = new PackedUnsafe();

	private final Unsafe unsafe;

	private PackedUnsafe() {
		try {
			unsafe = AccessController.doPrivileged(new PrivilegedExceptionAction<Unsafe>() {
				public Unsafe run() throws ReflectiveOperationException {
					Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe"); //$NON-NLS-1$
					// Inside the privileged action, so a security manager check on setAccessible
					// sees this library's permissions.
					theUnsafe.setAccessible(true);
					return (Unsafe)theUnsafe.get(null);
				}
			});
		} catch (PrivilegedActionException e) {
			// An Error from class initialization is rethrown as is, and later uses of the class
			// then fail with NoClassDefFoundError.
			throw (InternalError)new InternalError().initCause(e.getCause());
		}
	}

	public static PackedUnsafe getUnsafe() {
		return packedUnsafe;
	}

	/**
	 * No accessor checks anything. The offset must come from a field of object's class with a
	 * matching type, or memory outside that field is read or written.
	 */
	public boolean getBoolean(Object object, long offset) {
		return unsafe.getBoolean(object, offset);
	}

	public void putBoolean(Object object, long offset, boolean value) {
		unsafe.putBoolean(object, offset, value);
	}

	public byte getByte(Object object, long offset) {
		return unsafe.getByte(object, offset);
	}

	public void putByte(Object object, long offset, byte value) {
		unsafe.putByte(object, offset, value);
	}

	public short getShort(Object object, long offset) {
		return unsafe.getShort(object, offset);
	}

	public void putShort(Object object, long offset, short value) {
		unsafe.putShort(object, offset, value);
	}

	public char getChar(Object object, long offset) {
		return unsafe.getChar(object, offset);
	}

	public void putChar(Object object, long offset, char value) {
		unsafe.putChar(object, offset, value);
	}

	public int getInt(Object object, long offset) {
		return unsafe.getInt(object, offset);
	}

	public void putInt(Object object, long offset, int value) {
		unsafe.putInt(object, offset, value);
	}

	public long getLong(Object object, long offset) {
		return unsafe.getLong(object, offset);
	}

	public void putLong(Object object, long offset, long value) {
		unsafe.putLong(object, offset, value);
	}

	public float getFloat(Object object, long offset) {
		return unsafe.getFloat(object, offset);
	}

	public void putFloat(Object object, long offset, float value) {
		unsafe.putFloat(object, offset, value);
	}

	public double getDouble(Object object, long offset) {
		return unsafe.getDouble(object, offset);
	}

	public void putDouble(Object object, long offset, double value) {
		unsafe.putDouble(object, offset, value);
	}

	public Object getObject(Object object, long offset) {
		return unsafe.getObject(object, offset);
	}

	public void putObject(Object object, long offset, Object value) {
		unsafe.putObject(object, offset, value);
	}

	/**
	 * Returns the packed object nested at offset; here it is the object that the field holds.
	 */
	public PackedObject getNestedPackedObject(Object object, long offset, Class<? extends PackedObject> type) {
		// A field holding another class throws ClassCastException; null is returned as null.
		return type.cast(unsafe.getObject(object, offset));
	}

	/**
	 * Returns the packed array of the given length nested at offset; here it is the object that the
	 * field holds, whose length the field's {@code @Length} fixes.
	 */
	public PackedObject getNestedPackedArray(Object object, long offset, Class<? extends PackedObject> type, int length) {
		return getNestedPackedObject(object, offset, type);
	}
}
