/*
 * Gives reflective get and set access to the instance fields of packed classes, in the manner of
 * java.lang.reflect.Field, but reads and writes go through a cached offset and PackedUnsafe
 * instead of through Field itself. The static lookup methods first check the class. They then run
 * the security manager's member check through a privately reached Class method, fetch Field
 * objects natively and wrap each instance field in a PackedField. The constructor chooses one
 * FieldData subclass per field from its type and annotations. That object holds the offset and
 * performs the type-checked, access-checked reads and writes. Each public accessor fetches the
 * caller's class only when the field is not marked accessible, and passes it down so FieldData can
 * apply Java-style access rules.
 */
package com.ibm.jvm.packed.reflect;

import com.ibm.jvm.packed.Length;
import com.ibm.jvm.packed.PackedObject;
import com.ibm.jvm.packed.Unpacked;
import com.ibm.oti.util.Msg;
import com.ibm.oti.vm.VM;
import com.ibm.oti.vm.VMLangAccess;

import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;

import sun.reflect.CallerSensitive;
import sun.reflect.Reflection;

/**
 * Extending AccessibleObject lets callers use setAccessible, and every accessor reads isAccessible
 * to decide whether to pass a caller class down for access checks. Implementing Member lets a
 * PackedField be handled like any reflective member.
 */
public final class PackedField extends AccessibleObject implements Member {

	/**
	 * Reflective handle to Class.checkMemberAccess, resolved once during class initialization. All
	 * four lookup methods invoke it with the declaring or lookup class as the receiver.
	 */
	private static final Method checkMemberAccess;

	static {
		Method m = null;
		// The lookup and setAccessible run inside doPrivileged, so they use this class's own
		// permissions rather than those of whatever code triggers initialization.
		try {
			/* Class.checkMemberAccess is not public, so look it up reflectively and make it accessible */
			m = AccessController.doPrivileged(new PrivilegedExceptionAction<Method>() {
				public Method run() throws NoSuchMethodException {
					// The signature looked up here must match the arguments passed to invoke in
					// the lookup methods: the security manager, a Member constant, the caller's class
					// and whether proxy interfaces are checked.
					Method m = Class.class.getDeclaredMethod("checkMemberAccess", SecurityManager.class, int.class, Class.class, boolean.class); //$NON-NLS-1$
					m.setAccessible(true);
					return m;
				}
			});
		} catch (final PrivilegedActionException e) {
			// Any lookup failure becomes an InternalError carrying the underlying cause. Because
			// this runs in the static initializer, PackedField is then left uninitialized and
			// cannot be used.
			throw (InternalError)new InternalError().initCause(e.getCause());
		}
		checkMemberAccess = m;
	}


	/**
	 * Base of the per-field strategy objects. It captures the Field, its modifiers and its offset
	 * once, provides the shared access checks, and gives each typed accessor a default that throws
	 * IllegalArgumentException. Subclasses override only the accessors whose conversions their
	 * field type allows. Any other call, such as getChar on a byte field, falls through to the
	 * default and fails before any access check runs.
	 */
	static private abstract class FieldData {
		/**
		 * A single PackedUnsafe shared by all FieldData subclasses. Each read and write in them
		 * goes through it together with fieldOffset.
		 */
		protected static PackedUnsafe unsafe = PackedUnsafe.getUnsafe();
		/**
		 * The underlying reflective Field. It supplies the declaring class and type for the
		 * checks, and PackedField's equals, hashCode, toString and Member methods all read it.
		 */
		protected final Field reflectField;
		protected final boolean isStatic;
		/**
		 * Cached once and used for the static test, for the field-level access check, and for
		 * refusing writes to final fields.
		 */
		protected final int fieldModifiers;
		/**
		 * Taken from the native fieldOffsetImpl at construction and never changed, so each get and
		 * put on this field uses the same offset relative to whatever packed object is passed in.
		 */
		protected final long fieldOffset;

		protected static native long fieldOffsetImpl(Field field);
		/**
		 * Used only by NestedArrayFieldData, whose constructor refuses a negative result.
		 */
		protected static native int arrayLengthImpl(Field field);

		protected FieldData(Field field) throws IllegalArgumentException {
			reflectField = field;
			fieldModifiers = field.getModifiers();
			isStatic = Modifier.isStatic(fieldModifiers);
			fieldOffset = fieldOffsetImpl(field);
		}

		/**
		 * Used only by isSamePackage to obtain the package names of two classes.
		 */
		final private static VMLangAccess vma = VM.getVMLangAccess();

		/**
		 * 
		 * Construct the exception that is thrown in the event of a bad Access
		 * 
		 * @param callingClass
		 *        the class that performed the reflection action.
		 * @param declaringClass
		 *        the class that declared the element subject to the reflection action.
		 * @param testModifiers
		 *        modifiers used to determine if access is allowed. For example this can be the PUBLIC mask for public access.
		 */
		private IllegalAccessException newIllegalAccessException(Class<?> callingClass, Class<?> declaringClass, int testModifiers) {
			// Builds the text from the modifiers that failed the test. With Modifier.PRIVATE it
			// reads "Class A cannot access a private field in class B". For a final public field
			// refused by checkSet it reads "a public final field". When testModifiers is 0, the
			// modifier text is dropped and the message says "cannot access a field".
			final String msg = "Class " + callingClass.getName() + " cannot access a" + ((0 != testModifiers) ? (" " + Modifier.toString(testModifiers) + " ") : " ") + "field in class " + declaringClass.getName(); //$NON-NLS-1$
			return new IllegalAccessException(msg);
		}

		private void checkClassValidity(Class<?> clazz) {
		}

		/**
		 * Identical classes pass at once without fetching package names. Otherwise the two package
		 * names from VMLangAccess must be equal.
		 */
		private static boolean isSamePackage(Class<?> callingClass, Class<?> declaringClass) {
			if (callingClass == declaringClass) {
				return true;
			}
			return(vma.getPackageName(callingClass).equals(vma.getPackageName(declaringClass)));
		}

		/**
		 * Applies Java's access rules to one set of modifiers. Public passes. Private requires the
		 * caller to be the declaring class itself. Protected passes within the package; elsewhere
		 * the caller must subclass the declaring class and the object's runtime class must be the
		 * caller or a subclass of it. Anything else is package access and requires the same
		 * package.
		 */
		private void checkAccess(
								final Class<?> declaringClass, int testModifiers,
								final Class<?> callingClass,
								Class<?> runtimeClass
		) throws IllegalAccessException {
			if (!Modifier.isPublic(testModifiers)) {
				if (Modifier.isPrivate(testModifiers)) {
					if (callingClass != declaringClass) {
						throw newIllegalAccessException(callingClass, declaringClass, testModifiers);
					}
				} else if (Modifier.isProtected(testModifiers)) {
					if (!isSamePackage(callingClass, declaringClass)) {
						if (!declaringClass.isAssignableFrom(callingClass)) {
							throw newIllegalAccessException(callingClass, declaringClass, testModifiers);
						}
						// Example: A declares the field in package p and caller B in package q
						// extends A. An object of class C, which extends B, passes. An object of
						// plain A fails here, because B is not assignable from A.
						if (!callingClass.isAssignableFrom(runtimeClass)) {
							throw newIllegalAccessException(callingClass, declaringClass, testModifiers);
						}
					}
				} else {
					// Neither public, private nor protected means package access, which has no
					// subclass exception, so a subclass in another package is refused.
					if (!isSamePackage(callingClass, declaringClass)) {
						throw newIllegalAccessException(callingClass, declaringClass, testModifiers);
					}
				}
			}
		}

		/**
		 * Tests run in a fixed order: a static field gives IllegalArgumentException, then a null
		 * object gives NullPointerException, then checkGet runs against the object's runtime
		 * class. The PrimitiveFieldData constructor refuses static fields, so for every FieldData
		 * that exists only the null test and checkGet can fail.
		 */
		protected void checkInstanceGet(
				PackedObject packedObject,
				final Class<?> callingClass
		) throws IllegalAccessException, IllegalArgumentException {
			if (isStatic) {
				throw new IllegalArgumentException();
			}
			if (null == packedObject) {
				throw new NullPointerException("The specified object is null but the method is not static"); //$NON-NLS-1$
			}
			checkGet(packedObject.getClass(), callingClass);
		}

		/**
		 * The object must be an instance of the declaring class or a subclass. Access checks run
		 * only when callingClass is non-null, and the public accessors pass a non-null value only
		 * when the field has not been made accessible.
		 */
		protected void checkGet(
				Class<?> runtimeClass,
				final Class<?> callingClass
		) throws IllegalAccessException, IllegalArgumentException {
			final Class<?> declaringClass = reflectField.getDeclaringClass();
			/* InstanceNotOfDeclaringClass */ {
				// For an instance field this requires runtimeClass to be the declaring class or a
				// subclass. Passing a packed object of an unrelated class therefore fails here,
				// before any read at fieldOffset.
				if (!(isStatic || declaringClass.isAssignableFrom(runtimeClass))) {
					throw new IllegalArgumentException(
							"The specified object should be an instance of " //$NON-NLS-1$
					+ declaringClass
					);
				}
			}
			/* AccessAllowed */{
				if (null != callingClass) {
					// The class's own modifiers are checked first, so a field of a class the
					// caller cannot reach is refused even when the field itself is public.
					checkAccess(declaringClass, declaringClass.getModifiers(), callingClass, runtimeClass);
					checkAccess(declaringClass, fieldModifiers, callingClass, runtimeClass);
				}
			}
			/* SecurityManagerAllowsTheCall */{
				checkClassValidity(declaringClass);
			}
		}

		/**
		 * Same order and outcomes as checkInstanceGet, but it ends in checkSet, which also refuses
		 * writes to final fields.
		 */
		protected void checkInstanceSet(
				PackedObject packedObject,
				final Class<?> callingClass
		) throws IllegalAccessException, IllegalArgumentException {
			if (isStatic) {
				throw new IllegalArgumentException();
			}
			if (null == packedObject) {
				throw new NullPointerException("The specified object is null but the method is not static"); //$NON-NLS-1$
			}
			checkSet(packedObject.getClass(), callingClass);
		}

		protected void checkSet(
				Class<?> runtimeClass,
				final Class<?> callingClass
		) throws IllegalAccessException, IllegalArgumentException {
			final Class<?> declaringClass = reflectField.getDeclaringClass();
			/* InstanceNotOfDeclaringClass */ {
				if (!(isStatic || declaringClass.isAssignableFrom(runtimeClass))) {
					throw new IllegalArgumentException(
							"The specified object should be an instance of " //$NON-NLS-1$
					+ declaringClass
					);
				}
			}
			/* AccessAllowedWithRuntimeCheck */{
				if (null != callingClass) {
					checkAccess(declaringClass, declaringClass.getModifiers(), callingClass, runtimeClass);
					// Field modifiers are tested only after the class modifiers, so an
					// inaccessible class is reported before an inaccessible or final field.
					checkAccess(declaringClass, fieldModifiers, callingClass, runtimeClass);
					/* AccessedFieldIsNotFinal */
					if (Modifier.isFinal(fieldModifiers)) {
						throw newIllegalAccessException(callingClass, declaringClass, fieldModifiers);
					}
				}
			}
			/* SecurityManagerAllowsTheCall */{
				checkClassValidity(declaringClass);
			}
		}

		/**
		 * Only inline packed array fields have a length. Every other kind of field answers with
		 * IllegalArgumentException.
		 */
		int getNestedArrayLength() throws IllegalArgumentException {
			throw new IllegalArgumentException();
		}

		/**
		 * This and each default getter and setter down to setObject throw IllegalArgumentException
		 * to report that the field's type cannot convert to or from the requested type. They do so
		 * without checking the object or the caller.
		 */
		boolean getBoolean(
				PackedObject packedObject,
				final Class<?> callingClass
		)
		throws IllegalArgumentException, IllegalAccessException {
			throw new IllegalArgumentException();
		}

		byte getByte(
				PackedObject packedObject,
				final Class<?> callingClass
		)
		throws IllegalArgumentException, IllegalAccessException {
			throw new IllegalArgumentException();
		}

		short getShort(
				PackedObject packedObject,
				final Class<?> callingClass
		)
		throws IllegalArgumentException, IllegalAccessException {
			throw new IllegalArgumentException();
		}

		char getChar(
				PackedObject packedObject,
				final Class<?> callingClass
		)
				throws IllegalArgumentException, IllegalAccessException {
			throw new IllegalArgumentException();
		}

		int getInt(
				PackedObject packedObject,
				final Class<?> callingClass
		)
				throws IllegalArgumentException, IllegalAccessException {
			throw new IllegalArgumentException();
		}

		long getLong(
				PackedObject packedObject,
				final Class<?> callingClass
		)
				throws IllegalArgumentException, IllegalAccessException {
			throw new IllegalArgumentException();
		}

		float getFloat(
				PackedObject packedObject,
				final Class<?> callingClass
		)
				throws IllegalArgumentException, IllegalAccessException {
			throw new IllegalArgumentException();
		}

		double getDouble(
				PackedObject packedObject,
				final Class<?> callingClass
		)
				throws IllegalArgumentException, IllegalAccessException {
			throw new IllegalArgumentException();
		}

		Object getObject(
				PackedObject packedObject,
				final Class<?> callingClass
		)
				throws IllegalArgumentException, IllegalAccessException {
			throw new IllegalArgumentException();
		}

		void setBoolean(
				PackedObject packedObject,
				boolean value,
				final Class<?> callingClass
		)
				throws IllegalArgumentException, IllegalAccessException {
			throw new IllegalArgumentException();
		}

		void setByte(
				PackedObject packedObject,
				byte value,
				final Class<?> callingClass
		)
				throws IllegalArgumentException, IllegalAccessException {
			throw new IllegalArgumentException();
		}

		void setShort(
				PackedObject packedObject,
				short value,
				final Class<?> callingClass
		)
				throws IllegalArgumentException, IllegalAccessException {
			throw new IllegalArgumentException();
		}

		void setChar(
				PackedObject packedObject,
				char value,
				final Class<?> callingClass
		)
				throws IllegalArgumentException, IllegalAccessException {
			throw new IllegalArgumentException();
		}

		void setInt(
				PackedObject packedObject,
				int value,
				final Class<?> callingClass
		)
				throws IllegalArgumentException, IllegalAccessException {
			throw new IllegalArgumentException();
		}

		void setLong(
				PackedObject packedObject,
				long value,
				final Class<?> callingClass
		)
				throws IllegalArgumentException, IllegalAccessException {
			throw new IllegalArgumentException();
		}

		void setFloat(
				PackedObject packedObject,
				float value,
				final Class<?> callingClass
		)
				throws IllegalArgumentException, IllegalAccessException {
			throw new IllegalArgumentException();
		}

		void setDouble(
				PackedObject packedObject,
				double value,
				final Class<?> callingClass
		)
				throws IllegalArgumentException, IllegalAccessException {
			throw new IllegalArgumentException();
		}

		/**
		 * Overridden only by NestedFieldData and its array subclass, so calling it on a primitive
		 * or reference field fails here.
		 */
		void setNestedObject(
				PackedObject packedObject,
				PackedObject value,
				final Class<?> callingClass
		)
				throws IllegalArgumentException, IllegalAccessException {
			throw new IllegalArgumentException();
		}

		/**
		 * Reached only by the nested field kinds, which do not override setObject. Writes to them
		 * must go through setNestedObject.
		 */
		void setObject(
				PackedObject packedObject,
				Object value,
				final Class<?> callingClass
		)
				throws IllegalArgumentException, IllegalAccessException {
			throw new IllegalArgumentException();
		}

	}

	/**
	 * Base for every concrete FieldData here, not only the primitive ones. Its constructor refuses
	 * static fields and fields whose declaring class is not a packed class, so each existing
	 * FieldData describes an instance field of a packed class.
	 */
	static private abstract class PrimitiveFieldData extends FieldData {
		PrimitiveFieldData(Field field) {
			super(field);
			if (isStatic) {
				throw new IllegalArgumentException();
			}
			if (false == PackedObject.isPackedClass(field.getDeclaringClass())) {
				throw new IllegalArgumentException();
			}
		}
	}

	/**
	 * A boolean converts to no other primitive, so only getBoolean, setBoolean and the Object
	 * forms are overridden. getObject returns the value boxed as a Boolean.
	 */
	static private final class BooleanFieldData extends PrimitiveFieldData {
		BooleanFieldData(Field field) {
			super(field);
		}

		protected boolean getValue(PackedObject packedObject,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			// The checks run before the unsafe read, so a refused call never touches memory at
			// fieldOffset. Every getValue and setValue below follows the same order.
			checkInstanceGet(packedObject, callingClass);
			return unsafe.getBoolean(packedObject, fieldOffset);
		}

		protected void setValue(PackedObject packedObject, boolean value,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			checkInstanceSet(packedObject, callingClass);
			unsafe.putBoolean(packedObject, fieldOffset, value);
		}

		@Override boolean getBoolean(PackedObject packedObject,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			return getValue(packedObject, callingClass);
		}

		@Override Object getObject(PackedObject packedObject,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			return getValue(packedObject, callingClass);
		}

		@Override void setBoolean(PackedObject packedObject, boolean value,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			setValue(packedObject, value, callingClass);
		}

		@Override void setObject(PackedObject packedObject, Object value,
				final Class<?> callingClass
				) throws IllegalArgumentException, IllegalAccessException {
			// A null cannot be unboxed into a primitive field, so it is refused with
			// IllegalArgumentException rather than NullPointerException. The same rule holds in
			// each primitive setObject below.
			if (null == value) {
				throw new IllegalArgumentException();
			}
			if (value instanceof Boolean) {
				setValue(packedObject, (Boolean)value, callingClass);
			} else {
				throw new IllegalArgumentException();
			}
		}
	}

	/**
	 * Reads widen byte to short, int, long, float and double, and getObject returns a Byte.
	 * getChar is not offered, because byte to char is not a widening conversion. Writes accept
	 * only a byte or a Byte.
	 */
	static private final class ByteFieldData extends PrimitiveFieldData {
		ByteFieldData(Field field) {
			super(field);
		}

		protected byte getValue(PackedObject packedObject,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			checkInstanceGet(packedObject, callingClass);
			return unsafe.getByte(packedObject, fieldOffset);
		}

		protected void setValue(PackedObject packedObject, byte value,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			checkInstanceSet(packedObject, callingClass);
			unsafe.putByte(packedObject, fieldOffset, value);
		}

		@Override byte getByte(PackedObject packedObject,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			return getValue(packedObject, callingClass);
		}

		@Override short getShort(PackedObject packedObject,
				final Class<?> callingClass
				) throws IllegalArgumentException, IllegalAccessException {
			return getValue(packedObject, callingClass);
		}

		@Override int getInt(PackedObject packedObject,
				final Class<?> callingClass
				) throws IllegalArgumentException, IllegalAccessException {
			return getValue(packedObject, callingClass);
		}

		@Override long getLong(PackedObject packedObject,
				final Class<?> callingClass
				) throws IllegalArgumentException, IllegalAccessException {
			return getValue(packedObject, callingClass);
		}

		@Override float getFloat(PackedObject packedObject,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			return getValue(packedObject, callingClass);
		}

		@Override double getDouble(PackedObject packedObject,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			return getValue(packedObject, callingClass);
		}

		@Override Object getObject(PackedObject packedObject,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			return getValue(packedObject, callingClass);
		}

		@Override void setByte(PackedObject packedObject, byte value,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			setValue(packedObject, value, callingClass);
		}

		@Override void setObject(PackedObject packedObject, Object value,
				final Class<?> callingClass
				) throws IllegalArgumentException, IllegalAccessException {
			if (null == value) {
				throw new IllegalArgumentException();
			}
			if (value instanceof Byte) {
				setValue(packedObject, (Byte)value, callingClass);
			} else {
				throw new IllegalArgumentException();
			}
		}
	}

	/**
	 * Reads widen to int, long, float and double. Writes accept byte or short, so setByte with -1
	 * stores the short -1 through sign extension. char is refused in both directions because short
	 * and char do not widen into each other.
	 */
	static private final class ShortFieldData extends PrimitiveFieldData {
		ShortFieldData(Field field) {
			super(field);
		}

		protected short getValue(PackedObject packedObject,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			checkInstanceGet(packedObject, callingClass);
			return unsafe.getShort(packedObject, fieldOffset);
		}

		protected void setValue(PackedObject packedObject, short value,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			checkInstanceSet(packedObject, callingClass);
			unsafe.putShort(packedObject, fieldOffset, value);
		}

		@Override short getShort(PackedObject packedObject,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			return getValue(packedObject, callingClass);
		}

		@Override int getInt(PackedObject packedObject,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			return getValue(packedObject, callingClass);
		}

		@Override long getLong(PackedObject packedObject,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			return getValue(packedObject, callingClass);
		}

		@Override float getFloat(PackedObject packedObject,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			return getValue(packedObject, callingClass);
		}

		@Override double getDouble(PackedObject packedObject,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			return getValue(packedObject, callingClass);
		}

		@Override Object getObject(PackedObject packedObject,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			return getValue(packedObject, callingClass);
		}

		@Override void setByte(PackedObject packedObject, byte value,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			setValue(packedObject, value, callingClass);
		}

		@Override void setShort(PackedObject packedObject, short value,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			setValue(packedObject, value, callingClass);
		}

		@Override void setObject(PackedObject packedObject, Object value,
				final Class<?> callingClass
				) throws IllegalArgumentException, IllegalAccessException {
			if (null == value) {
				throw new IllegalArgumentException();
			}
			if (value instanceof Byte) {
				// The Byte is unboxed to byte and then widened by the short overload of setValue.
				// An Integer is refused even when its value fits, so Integer.valueOf(5) fails.
				setValue(packedObject, ((Byte)value).byteValue(), callingClass);
			} else if (value instanceof Short) {
				setValue(packedObject, (Short)value, callingClass);
			} else {
				throw new IllegalArgumentException();
			}
		}
	}

	/**
	 * Reads widen to int, long, float and double, so 'A' comes back from getInt as 65. Writes
	 * accept only char or Character, since byte and short values are signed and do not widen to
	 * char.
	 */
	static private final class CharFieldData extends PrimitiveFieldData {
		CharFieldData(Field field) {
			super(field);
		}

		protected char getValue(PackedObject packedObject,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			checkInstanceGet(packedObject, callingClass);
			return unsafe.getChar(packedObject, fieldOffset);
		}

		protected void setValue(PackedObject packedObject, char value,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			checkInstanceSet(packedObject, callingClass);
			unsafe.putChar(packedObject, fieldOffset, value);
		}

		@Override char getChar(PackedObject packedObject,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			return getValue(packedObject, callingClass);
		}

		@Override int getInt(PackedObject packedObject,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			return getValue(packedObject, callingClass);
		}

		@Override long getLong(PackedObject packedObject,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			return getValue(packedObject, callingClass);
		}

		@Override float getFloat(PackedObject packedObject,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			return getValue(packedObject, callingClass);
		}

		@Override double getDouble(PackedObject packedObject,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			return getValue(packedObject, callingClass);
		}

		@Override Object getObject(PackedObject packedObject,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			return getValue(packedObject, callingClass);
		}

		@Override void setChar(PackedObject packedObject, char value,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			setValue(packedObject, value, callingClass);
		}

		@Override void setObject(PackedObject packedObject, Object value,
				final Class<?> callingClass
				) throws IllegalArgumentException, IllegalAccessException {
			if (null == value) {
				throw new IllegalArgumentException();
			}
			if (value instanceof Character) {
				setValue(packedObject, (Character)value, callingClass);
			} else {
				throw new IllegalArgumentException();
			}
		}
	}

	/**
	 * Reads widen to long, float and double. Writes accept byte, short, char and int. Reading the
	 * stored value 16777217 with getFloat returns 16777216.0f, because widening int to float can
	 * round.
	 */
	static private final class IntFieldData extends PrimitiveFieldData {
		IntFieldData(Field field) {
			super(field);
		}

		protected int getValue(PackedObject packedObject,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			checkInstanceGet(packedObject, callingClass);
			return unsafe.getInt(packedObject, fieldOffset);
		}

		protected void setValue(PackedObject packedObject, int value,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			checkInstanceSet(packedObject, callingClass);
			unsafe.putInt(packedObject, fieldOffset, value);
		}

		@Override int getInt(PackedObject packedObject,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			return getValue(packedObject, callingClass);
		}

		@Override long getLong(PackedObject packedObject,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			return getValue(packedObject, callingClass);
		}

		@Override float getFloat(PackedObject packedObject,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			return getValue(packedObject, callingClass);
		}

		@Override double getDouble(PackedObject packedObject,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			return getValue(packedObject, callingClass);
		}

		@Override Object getObject(PackedObject packedObject,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			return getValue(packedObject, callingClass);
		}

		@Override void setByte(PackedObject packedObject, byte value,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			setValue(packedObject, value, callingClass);
		}

		@Override void setChar(PackedObject packedObject, char value,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			setValue(packedObject, value, callingClass);
		}

		@Override void setShort(PackedObject packedObject, short value,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			setValue(packedObject, value, callingClass);
		}

		@Override void setInt(PackedObject packedObject, int value,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			setValue(packedObject, value, callingClass);
		}

		@Override void setObject(PackedObject packedObject, Object value,
				final Class<?> callingClass
				) throws IllegalArgumentException, IllegalAccessException {
			if (null == value) {
				throw new IllegalArgumentException();
			}
			// Each boxed type is unboxed to its own primitive and then widened by the int
			// overload. A Long, Float, Double or Boolean is refused even when its value fits, so
			// Long.valueOf(1) fails.
			if (value instanceof Byte) {
				setValue(packedObject, ((Byte)value).byteValue(), callingClass);
			} else if (value instanceof Short) {
				setValue(packedObject, ((Short)value).shortValue(), callingClass);
			} else if (value instanceof Character) {
				setValue(packedObject, ((Character)value).charValue(), callingClass);
			} else if (value instanceof Integer) {
				setValue(packedObject, (Integer)value, callingClass);
			} else {
				throw new IllegalArgumentException();
			}
		}
	}

	/**
	 * Reads widen only to float and double. Writes accept every integral type and char, so setChar
	 * with 'A' stores 65L.
	 */
	static private final class LongFieldData extends PrimitiveFieldData {
		LongFieldData(Field field) {
			super(field);
		}

		protected long getValue(PackedObject packedObject,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			checkInstanceGet(packedObject, callingClass);
			return unsafe.getLong(packedObject, fieldOffset);
		}

		protected void setValue(PackedObject packedObject, long value,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			checkInstanceSet(packedObject, callingClass);
			unsafe.putLong(packedObject, fieldOffset, value);
		}

		@Override long getLong(PackedObject packedObject,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			return getValue(packedObject, callingClass);
		}

		@Override float getFloat(PackedObject packedObject,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			return getValue(packedObject, callingClass);
		}

		@Override double getDouble(PackedObject packedObject,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			return getValue(packedObject, callingClass);
		}

		@Override Object getObject(PackedObject packedObject,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			return getValue(packedObject, callingClass);
		}

		@Override void setByte(PackedObject packedObject, byte value,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			setValue(packedObject, value, callingClass);
		}

		@Override void setChar(PackedObject packedObject, char value,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			setValue(packedObject, value, callingClass);
		}

		@Override void setShort(PackedObject packedObject, short value,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			setValue(packedObject, value, callingClass);
		}

		@Override void setInt(PackedObject packedObject, int value,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			setValue(packedObject, value, callingClass);
		}

		@Override void setLong(PackedObject packedObject, long value,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			setValue(packedObject, value, callingClass);
		}

		@Override void setObject(PackedObject packedObject, Object value,
				final Class<?> callingClass
				) throws IllegalArgumentException, IllegalAccessException {
			if (null == value) {
				throw new IllegalArgumentException();
			}
			if (value instanceof Byte) {
				setValue(packedObject, ((Byte)value).byteValue(), callingClass);
			} else if (value instanceof Short) {
				setValue(packedObject, ((Short)value).shortValue(), callingClass);
			} else if (value instanceof Character) {
				setValue(packedObject, ((Character)value).charValue(), callingClass);
			} else if (value instanceof Integer) {
				setValue(packedObject, ((Integer)value).intValue(), callingClass);
			} else if (value instanceof Long) {
				setValue(packedObject, (Long)value, callingClass);
			} else {
				throw new IllegalArgumentException();
			}
		}
	}

	/**
	 * Reads widen only to double. Writes accept every integral type, char and float. Writing the
	 * long 16777217 with setLong stores 16777216.0f, since the value is rounded to the nearest
	 * float.
	 */
	static private final class FloatFieldData extends PrimitiveFieldData {
		FloatFieldData(Field field) {
			super(field);
		}

		protected float getValue(PackedObject packedObject,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			checkInstanceGet(packedObject, callingClass);
			return unsafe.getFloat(packedObject, fieldOffset);
		}

		protected void setValue(PackedObject packedObject, float value,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			checkInstanceSet(packedObject, callingClass);
			unsafe.putFloat(packedObject, fieldOffset, value);
		}

		@Override float getFloat(PackedObject packedObject,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			return getValue(packedObject, callingClass);
		}

		@Override double getDouble(PackedObject packedObject,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			return getValue(packedObject, callingClass);
		}

		@Override Object getObject(PackedObject packedObject,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			return getValue(packedObject, callingClass);
		}

		@Override void setByte(PackedObject packedObject, byte value,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			setValue(packedObject, value, callingClass);
		}

		@Override void setChar(PackedObject packedObject, char value,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			setValue(packedObject, value, callingClass);
		}

		@Override void setShort(PackedObject packedObject, short value,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			setValue(packedObject, value, callingClass);
		}

		@Override void setInt(PackedObject packedObject, int value,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			setValue(packedObject, value, callingClass);
		}

		@Override void setLong(PackedObject packedObject, long value,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			setValue(packedObject, value, callingClass);
		}

		@Override void setFloat(PackedObject packedObject, float value,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			setValue(packedObject, value, callingClass);
		}

		@Override void setObject(PackedObject packedObject, Object value,
				final Class<?> callingClass
				) throws IllegalArgumentException, IllegalAccessException {
			if (null == value) {
				throw new IllegalArgumentException();
			}
			// Each Number subtype is tested separately. A value arrives at the float overload only
			// through the language's widening from its own primitive type.
			if (value instanceof Byte) {
				setValue(packedObject, ((Byte)value).byteValue(), callingClass);
			} else if (value instanceof Short) {
				setValue(packedObject, ((Short)value).shortValue(), callingClass);
			} else if (value instanceof Character) {
				setValue(packedObject, ((Character)value).charValue(), callingClass);
			} else if (value instanceof Integer) {
				setValue(packedObject, ((Integer)value).intValue(), callingClass);
			} else if (value instanceof Long) {
				setValue(packedObject, ((Long)value).longValue(), callingClass);
			} else if (value instanceof Float) {
				setValue(packedObject, (Float)value, callingClass);
			} else {
				throw new IllegalArgumentException();
			}
		}


	}

	/**
	 * Accepts every numeric primitive and char on write, and reads back only as double or Double.
	 * Longs above 2^53 in magnitude may round when stored, for example 9007199254740993L becomes
	 * 9007199254740992.0.
	 */
	static private final class DoubleFieldData extends PrimitiveFieldData {
		DoubleFieldData(Field field) {
			super(field);
		}

		protected double getValue(PackedObject packedObject,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			checkInstanceGet(packedObject, callingClass);
			return unsafe.getDouble(packedObject, fieldOffset);
		}

		protected void setValue(PackedObject packedObject, double value,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			checkInstanceSet(packedObject, callingClass);
			unsafe.putDouble(packedObject, fieldOffset, value);
		}

		@Override double getDouble(PackedObject packedObject,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			return getValue(packedObject, callingClass);
		}

		@Override Object getObject(PackedObject packedObject,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			return getValue(packedObject, callingClass);
		}

		@Override void setByte(PackedObject packedObject, byte value,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			setValue(packedObject, value, callingClass);
		}

		@Override void setChar(PackedObject packedObject, char value,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			setValue(packedObject, value, callingClass);
		}

		@Override void setShort(PackedObject packedObject, short value,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			setValue(packedObject, value, callingClass);
		}

		@Override void setInt(PackedObject packedObject, int value,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			setValue(packedObject, value, callingClass);
		}

		@Override void setLong(PackedObject packedObject, long value,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			setValue(packedObject, value, callingClass);
		}

		@Override void setFloat(PackedObject packedObject, float value,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			setValue(packedObject, value, callingClass);
		}

		@Override void setDouble(PackedObject packedObject, double value,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			setValue(packedObject, value, callingClass);
		}

		@Override void setObject(PackedObject packedObject, Object value,
				final Class<?> callingClass
				) throws IllegalArgumentException, IllegalAccessException {
			if (null == value) {
				throw new IllegalArgumentException();
			}
			if (value instanceof Byte) {
				setValue(packedObject, ((Byte)value).byteValue(), callingClass);
			} else if (value instanceof Short) {
				setValue(packedObject, ((Short)value).shortValue(), callingClass);
			} else if (value instanceof Character) {
				setValue(packedObject, ((Character)value).charValue(), callingClass);
			} else if (value instanceof Integer) {
				setValue(packedObject, ((Integer)value).intValue(), callingClass);
			} else if (value instanceof Long) {
				setValue(packedObject, ((Long)value).longValue(), callingClass);
			} else if (value instanceof Float) {
				setValue(packedObject, ((Float)value).floatValue(), callingClass);
			} else if (value instanceof Double) {
				setValue(packedObject, (Double)value, callingClass);
			} else {
				throw new IllegalArgumentException();
			}
		}
	}

	/**
	 * Describes a field whose value is a packed object laid out inside the enclosing one.
	 * getObject asks unsafe for an object of the field's type at fieldOffset within packedObject.
	 * There is no setObject override, so writes must use setNestedObject.
	 */
	static private class NestedFieldData extends PrimitiveFieldData {
		NestedFieldData(Field field) {
			super(field);
		}

		@Override PackedObject getObject(PackedObject packedObject,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			checkInstanceGet(packedObject, callingClass);
			// asSubclass narrows the field type to a PackedObject class for unsafe; a type outside
			// PackedObject would make it throw ClassCastException.
			return unsafe.getNestedPackedObject(packedObject, fieldOffset, reflectField.getType().asSubclass(PackedObject.class));
		}

		/**
		 * Copies value into the nested storage instead of storing a reference. The set check runs
		 * first. Then value must be non-null and of exactly the field's declared class, so a
		 * subclass instance is refused with IllegalArgumentException.
		 */
		@Override void setNestedObject(PackedObject packedObject, PackedObject value,
				final Class<?> callingClass
		) throws IllegalAccessException, IllegalArgumentException {
			checkInstanceSet(packedObject, callingClass);
			if (null == value) {
				throw new NullPointerException();
			}
			if (value.getClass() != reflectField.getType()) {
				throw new IllegalArgumentException();
			}
			// The copy target comes from getObject, which repeats the get-side checks with the
			// same callingClass. For NestedArrayFieldData that call is the array override, so the
			// target is the whole nested array.
			getObject(packedObject, callingClass).copyFrom(value);
		}
	}

	static private final class NestedArrayFieldData extends NestedFieldData {
		private final int arrayLength;
		NestedArrayFieldData(Field field) {
			super(field);
			arrayLength = arrayLengthImpl(field);
			// A negative length is refused when the field is wrapped; zero is accepted.
			if (0 > arrayLength) {
				throw new IllegalArgumentException();
			}
		}
		/**
		 * The only override of getNestedArrayLength, so PackedField.getNestedArrayLength succeeds
		 * only for fields of this kind.
		 */
		@Override int getNestedArrayLength() {
			return arrayLength;
		}
		@Override PackedObject getObject(PackedObject packedObject,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			checkInstanceGet(packedObject, callingClass);
			return unsafe.getNestedPackedArray(packedObject, fieldOffset, reflectField.getType().asSubclass(PackedObject.class), arrayLength);
		}
	}

	static private final class ORefFieldData extends PrimitiveFieldData {
		ORefFieldData(Field field) {
			super(field);
			if (isStatic) {
				throw new IllegalArgumentException();
			}
		}

		@Override Object getObject(PackedObject packedObject,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			checkInstanceGet(packedObject, callingClass);
			return unsafe.getObject(packedObject, fieldOffset);
		}

		@Override void setObject(PackedObject packedObject, Object value,
				final Class<?> callingClass
		) throws IllegalArgumentException, IllegalAccessException {
			checkInstanceSet(packedObject, callingClass);
			final Class<?> fieldClass = reflectField.getType();
			// null is accepted for any reference field. Otherwise value's runtime class must be
			// assignable to the declared type, so writing a String to an Integer field throws
			// IllegalArgumentException and stores nothing.
			if (null == value || fieldClass.isAssignableFrom(value.getClass())) {
				unsafe.putObject(packedObject, fieldOffset, value);
			} else {
				throw new IllegalArgumentException();
			}
		}
	}

	/**
	 * Chosen once in the constructor and never replaced. Each public accessor delegates to it, and
	 * the Member methods read its reflectField.
	 */
	private final FieldData fieldData;

	private PackedField(Field field) throws IllegalArgumentException {
		Class<?> fieldClass = field.getType();
		// Fields that are static, that belong to a packed array class, or that belong to a class
		// outside PackedObject are refused before any FieldData is built.
		if (
				Modifier.isStatic(field.getModifiers())
				|| PackedObject.isPackedArray(field.getDeclaringClass())
				|| false == PackedObject.class.isAssignableFrom(field.getDeclaringClass())
		) {
			throw new IllegalArgumentException();
		}
		// The order of tests matters. The eight primitives come first. @Unpacked comes next, so it
		// wins over the packed-type tests: an @Unpacked field of a packed class is kept as a
		// reference, not laid out inline.
		if (fieldClass == boolean.class) {
			fieldData = new BooleanFieldData(field);
		} else if (fieldClass == byte.class) {
			fieldData = new ByteFieldData(field);
		} else if (fieldClass == short.class) {
			fieldData = new ShortFieldData(field);
		} else if (fieldClass == char.class) {
			fieldData = new CharFieldData(field);
		} else if (fieldClass == int.class) {
			fieldData = new IntFieldData(field);
		} else if (fieldClass == long.class) {
			fieldData = new LongFieldData(field);
		} else if (fieldClass == float.class) {
			fieldData = new FloatFieldData(field);
		} else if (fieldClass == double.class) {
			fieldData = new DoubleFieldData(field);
		} else if (field.isAnnotationPresent(Unpacked.class)) {
			fieldData = new ORefFieldData(field);
		} else if (PackedObject.isPackedArray(fieldClass)) {
			// A packed array field is stored inline only when it carries @Length; without it the
			// field holds a reference to a separate array object.
			if (field.isAnnotationPresent(Length.class)) {
				fieldData = new NestedArrayFieldData(field);
			} else {
				fieldData = new ORefFieldData(field);
			}
		} else if (PackedObject.isPackedClass(fieldClass)) {
			fieldData = new NestedFieldData(field);
		} else if (Object.class.isAssignableFrom(fieldClass)) {
			fieldData = new ORefFieldData(field);
		} else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * The lookups below treat a null result from these native methods as NoSuchFieldException.
	 */
	private static native Field getDeclaredFieldImpl(Class<? extends PackedObject> declaringClass, String fieldName) throws NoSuchFieldException, NullPointerException;
	private static native Field[] getDeclaredFieldsImpl(Class<? extends PackedObject> declaringClass);
	private static native Field getFieldImpl(Class<? extends PackedObject> lookupClass, String fieldName) throws NoSuchFieldException, NullPointerException;
	private static native Field[] getFieldsImpl(Class<? extends PackedObject> lookupClass);

	/**
	 * The lookups use this to keep only non-static fields, because PackedField's constructor
	 * refuses static ones.
	 */
	private static boolean isInstanceField(Field field) {
		return(false == Modifier.isStatic(field.getModifiers()));
	}

	/**
	 * Removes from fields any for which {@link #isInstanceField(Field)} returns
	 *  false (only keeps instance fields). The given array may be altered.
	 *
	 * @param declaringClass the class for which to filter fields
	 * @param fields the fields to be filtered
	 *
	 * @return fields for which {@link #isInstanceField(Field)} returns true
	 */
	private static Field[] filterInstanceFields(@SuppressWarnings("unused") final Class<? extends PackedObject> declaringClass, final Field[] fields) {
		// idx is the next write slot and never passes i, so entries not yet read are never
		// overwritten. For [s1, a, s2, b] with s1 and s2 static, the array becomes [a, b, s2, b]
		// and copyOf returns [a, b]. With no static fields, or an empty array, the same array is
		// returned without copying.
		int idx = 0;
		for (int i = 0; i < fields.length; i += 1) {
			if (isInstanceField(fields[i])) {
				fields[idx] = fields[i];
				idx += 1;
			}
		}
		if (idx < fields.length) {
			return Arrays.copyOf(fields, idx);
		}
		return fields;
	}


	/**
	 * Checks run in a fixed order: packed support, null arguments, that the class is a
	 * PackedObject (else IllegalArgumentException), that it is not a packed array (else
	 * NoSuchFieldException), the security manager's DECLARED check, then the native lookup. A
	 * static field found by name is refused with IllegalArgumentException rather than returned.
	 */
	@CallerSensitive
	public static PackedField getDeclaredField(Class<? extends PackedObject> declaringClass, String fieldName) throws NoSuchFieldException, SecurityException, IllegalArgumentException {
		if (false == PackedObject.isPackedSupportEnabled()) {
			throw new UnsupportedOperationException(Msg.getString("PACKED1")); //$NON-NLS-1$
		}
		if (null == declaringClass) {
			throw new NullPointerException();
		}
		if (null == fieldName) {
			throw new NullPointerException();
		}
		if (false == PackedObject.class.isAssignableFrom(declaringClass)) {
			throw new IllegalArgumentException(declaringClass + "." + fieldName); //$NON-NLS-1$
		}
		// A packed array class is treated as having no fields, so a lookup by name reports the
		// field as missing.
		if (PackedObject.isPackedArray(declaringClass)) {
			throw new NoSuchFieldException(declaringClass + "." + fieldName); //$NON-NLS-1$
		}
		final SecurityManager security = System.getSecurityManager();
		if (security != null) {
			try {
				// Because the method is marked @CallerSensitive, getCallerClass reports the class
				// that called getDeclaredField. The caller is fetched only when a security manager
				// is installed.
				final Class<?> callerClass = Reflection.getCallerClass();
				checkMemberAccess.invoke(declaringClass, security, Member.DECLARED, callerClass, true);
			} catch (final IllegalArgumentException e) {
				throw (InternalError)new InternalError().initCause(e);
			} catch (final IllegalAccessException e) {
				throw (InternalError)new InternalError().initCause(e);
			} catch (final InvocationTargetException e) {
				// A SecurityException thrown by the check arrives wrapped in
				// InvocationTargetException and is rethrown unwrapped, so callers see it as if the
				// check ran directly. Every other reflective failure becomes InternalError.
				if (e.getCause() instanceof SecurityException) {
					throw (SecurityException)e.getCause();
				} else {
					throw (InternalError)new InternalError().initCause(e);
				}
			}
		}
		// The native lookup runs only after the security check has passed.
		final Field field = getDeclaredFieldImpl(declaringClass, fieldName);
		if (null != field) {
			if (isInstanceField(field)) {
				return new PackedField(field);
			} else {
				throw new IllegalArgumentException(declaringClass + "." + fieldName); //$NON-NLS-1$
			}
		} else {
			throw new NoSuchFieldException(declaringClass + "." + fieldName); //$NON-NLS-1$
		}
	}

	/**
	 * Unlike getDeclaredField, a class outside PackedObject or a packed array yields an empty
	 * array instead of an exception. Static fields are dropped before wrapping, so the result
	 * holds only instance fields.
	 */
	@CallerSensitive
	public static PackedField[] getDeclaredFields(Class<? extends PackedObject> declaringClass) throws NullPointerException, SecurityException {
		if (false == PackedObject.isPackedSupportEnabled()) {
			throw new UnsupportedOperationException(Msg.getString("PACKED1")); //$NON-NLS-1$
		}
		if (null == declaringClass) {
			throw new NullPointerException();
		}
		if (false == PackedObject.class.isAssignableFrom(declaringClass)) {
			return new PackedField[0];
		}
		if (PackedObject.isPackedArray(declaringClass)) {
			return new PackedField[0];
		}

		final SecurityManager security = System.getSecurityManager();
		if (security != null) {
			try {
				final Class<?> callerClass = Reflection.getCallerClass();
				checkMemberAccess.invoke(declaringClass, security, Member.DECLARED, callerClass, true);
			} catch (final IllegalArgumentException e) {
				throw (InternalError)new InternalError().initCause(e);
			} catch (final IllegalAccessException e) {
				throw (InternalError)new InternalError().initCause(e);
			} catch (final InvocationTargetException e) {
				if (e.getCause() instanceof SecurityException) {
					throw (SecurityException)e.getCause();
				} else {
					throw (InternalError)new InternalError().initCause(e);
				}
			}
		}
		// The native array is filtered in place, and wrapping happens only afterwards, so the
		// PackedField constructor never sees a static field.
		final Field[] fa = filterInstanceFields(declaringClass, getDeclaredFieldsImpl(declaringClass));
		final PackedField[] pfa = new PackedField[fa.length];
		for (int i = 0; i < pfa.length; i++) {
			// Each element goes through PackedField's constructor. A field it refuses, such as a
			// nested array with a negative length, makes the whole call fail instead of being
			// skipped.
			pfa[i] = new PackedField(fa[i]);
		}
		return pfa;
	}

	/**
	 * Follows getDeclaredField step for step, but runs the PUBLIC member check and uses
	 * getFieldImpl against lookupClass. A static result is still refused with
	 * IllegalArgumentException.
	 */
	@CallerSensitive
	public static PackedField getField(Class<? extends PackedObject> lookupClass, String fieldName) throws NoSuchFieldException, SecurityException, IllegalArgumentException {
		if (false == PackedObject.isPackedSupportEnabled()) {
			throw new UnsupportedOperationException(Msg.getString("PACKED1")); //$NON-NLS-1$
		}
		if (null == lookupClass) {
			throw new NullPointerException();
		}
		if (null == fieldName) {
			throw new NullPointerException();
		}
		if (false == PackedObject.class.isAssignableFrom(lookupClass)) {
			throw new IllegalArgumentException(lookupClass + "." + fieldName); //$NON-NLS-1$
		}
		if (PackedObject.isPackedArray(lookupClass)) {
			throw new NoSuchFieldException(lookupClass + "." + fieldName); //$NON-NLS-1$
		}

		final SecurityManager security = System.getSecurityManager();
		if (security != null) {
			try {
				final Class<?> callerClass = Reflection.getCallerClass();
				// PUBLIC, unlike DECLARED in the declared lookups, tells the security manager that
				// only public members are requested.
				checkMemberAccess.invoke(lookupClass, security, Member.PUBLIC, callerClass, true);
			} catch (final IllegalArgumentException e) {
				throw (InternalError)new InternalError().initCause(e);
			} catch (final IllegalAccessException e) {
				throw (InternalError)new InternalError().initCause(e);
			} catch (final InvocationTargetException e) {
				if (e.getCause() instanceof SecurityException) {
					throw (SecurityException)e.getCause();
				} else {
					throw (InternalError)new InternalError().initCause(e);
				}
			}
		}
		final Field field = getFieldImpl(lookupClass, fieldName);
		if (null != field) {
			if (isInstanceField(field)) {
				return new PackedField(field);
			} else {
				throw new IllegalArgumentException(lookupClass + "." + fieldName); //$NON-NLS-1$
			}
		} else {
			throw new NoSuchFieldException(lookupClass + "." + fieldName); //$NON-NLS-1$
		}
	}

	/**
	 * Follows getDeclaredFields, but with the PUBLIC member check and getFieldsImpl. It returns an
	 * empty array for classes outside PackedObject and for packed arrays.
	 */
	@CallerSensitive
	public static PackedField[] getFields(Class<? extends PackedObject> lookupClass) throws NullPointerException, SecurityException {
		if (false == PackedObject.isPackedSupportEnabled()) {
			throw new UnsupportedOperationException(Msg.getString("PACKED1")); //$NON-NLS-1$
		}
		if (null == lookupClass) {
			throw new NullPointerException();
		}
		if (false == PackedObject.class.isAssignableFrom(lookupClass)) {
			return new PackedField[0];
		}
		if (PackedObject.isPackedArray(lookupClass)) {
			return new PackedField[0];
		}

		final SecurityManager security = System.getSecurityManager();
		if (security != null) {
			try {
				final Class<?> callerClass = Reflection.getCallerClass();
				checkMemberAccess.invoke(lookupClass, security, Member.PUBLIC, callerClass, true);
			} catch (final IllegalArgumentException e) {
				throw (InternalError)new InternalError().initCause(e);
			} catch (final IllegalAccessException e) {
				throw (InternalError)new InternalError().initCause(e);
			} catch (final InvocationTargetException e) {
				if (e.getCause() instanceof SecurityException) {
					throw (SecurityException)e.getCause();
				} else {
					throw (InternalError)new InternalError().initCause(e);
				}
			}
		}
		final Field[] fa = filterInstanceFields(lookupClass, getFieldsImpl(lookupClass));
		final PackedField[] pfa = new PackedField[fa.length];
		for (int i = 0; i < pfa.length; i++) {
			pfa[i] = new PackedField(fa[i]);
		}
		return pfa;
	}

	@Override
	public boolean equals(Object o) {
		// Two PackedFields are equal when they wrap equal Field objects, whatever their own
		// identity or accessible flag. hashCode uses the same Field, so equal wrappers always hash
		// alike.
		if (o instanceof PackedField) {
			return fieldData.reflectField.equals(((PackedField)o).fieldData.reflectField);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return fieldData.reflectField.hashCode();
	}

	@Override
	public String toString() {
		return fieldData.reflectField.toString();
	}

	/**
	 * This and the following Member and annotation methods answer straight from the wrapped Field,
	 * so they report its declared type, modifiers and annotations.
	 */
	public String toGenericString() {
		return fieldData.reflectField.toGenericString();
	}

	@Override
	public Class<?> getDeclaringClass() {
		return fieldData.reflectField.getDeclaringClass();
	}

	@Override
	public int getModifiers() {
		return fieldData.reflectField.getModifiers();
	}

	@Override
	public String getName() {
		return fieldData.reflectField.getName();
	}

	@Override
	public boolean isSynthetic() {
		return fieldData.reflectField.isSynthetic();
	}

	public boolean isNestedPacked() {
		if (fieldData instanceof NestedFieldData) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isEnumConstant() {
		return fieldData.reflectField.isEnumConstant();
	}

	public Class<?> getType() {
		return fieldData.reflectField.getType();
	}

	public Type getGenericType() {
		return fieldData.reflectField.getGenericType();
	}

	@Override
	public <T extends Annotation> T getAnnotation(final Class<T> annotationClass) {
		return fieldData.reflectField.getAnnotation(annotationClass);
	}

	@Override
	public Annotation[] getDeclaredAnnotations() {
		return fieldData.reflectField.getDeclaredAnnotations();
	}

	public int getNestedArrayLength() throws IllegalArgumentException {
		return fieldData.getNestedArrayLength();
	}

	/* ----------------------------------------------------------------------
	 * Get Field
	 */

	@CallerSensitive
	public boolean getBoolean(PackedObject packedObject) throws IllegalArgumentException, IllegalAccessException {
		// callingClass stays null after setAccessible(true), which makes FieldData skip the access
		// and final checks. Otherwise the real caller is fetched, which is why each accessor is
		// marked @CallerSensitive.
		Class<?> callingClass = null;
		if (!isAccessible()) {
			callingClass = Reflection.getCallerClass();
		}
		// A type mismatch, such as getBoolean on an int field, reaches the FieldData default and
		// throws IllegalArgumentException.
		return fieldData.getBoolean(packedObject, callingClass);
	}

	@CallerSensitive
	public byte getByte(PackedObject packedObject) throws IllegalArgumentException, IllegalAccessException {
		Class<?> callingClass = null;
		if (!isAccessible()) {
			callingClass = Reflection.getCallerClass();
		}
		return fieldData.getByte(packedObject, callingClass);
	}

	@CallerSensitive
	public char getChar(PackedObject packedObject) throws IllegalArgumentException, IllegalAccessException {
		Class<?> callingClass = null;
		if (!isAccessible()) {
			callingClass = Reflection.getCallerClass();
		}
		return fieldData.getChar(packedObject, callingClass);
	}

	@CallerSensitive
	public short getShort(PackedObject packedObject) throws IllegalArgumentException, IllegalAccessException {
		Class<?> callingClass = null;
		if (!isAccessible()) {
			callingClass = Reflection.getCallerClass();
		}
		return fieldData.getShort(packedObject, callingClass);
	}

	@CallerSensitive
	public int getInt(PackedObject packedObject) throws IllegalArgumentException, IllegalAccessException {
		Class<?> callingClass = null;
		if (!isAccessible()) {
			callingClass = Reflection.getCallerClass();
		}
		// Also serves byte, short and char fields through widening; long, float, double and
		// boolean fields refuse it.
		return fieldData.getInt(packedObject, callingClass);
	}

	@CallerSensitive
	public long getLong(PackedObject packedObject) throws IllegalArgumentException, IllegalAccessException {
		Class<?> callingClass = null;
		if (!isAccessible()) {
			callingClass = Reflection.getCallerClass();
		}
		return fieldData.getLong(packedObject, callingClass);
	}

	@CallerSensitive
	public float getFloat(PackedObject packedObject) throws IllegalArgumentException, IllegalAccessException {
		Class<?> callingClass = null;
		if (!isAccessible()) {
			callingClass = Reflection.getCallerClass();
		}
		return fieldData.getFloat(packedObject, callingClass);
	}

	@CallerSensitive
	public double getDouble(PackedObject packedObject) throws IllegalArgumentException, IllegalAccessException {
		Class<?> callingClass = null;
		if (!isAccessible()) {
			callingClass = Reflection.getCallerClass();
		}
		return fieldData.getDouble(packedObject, callingClass);
	}

	@CallerSensitive
	public Object getObject(PackedObject packedObject) throws IllegalArgumentException, IllegalAccessException {
		Class<?> callingClass = null;
		if (!isAccessible()) {
			callingClass = Reflection.getCallerClass();
		}
		// Returns boxed values for primitive fields, the nested packed object for inline fields,
		// and the stored reference for reference fields.
		return fieldData.getObject(packedObject, callingClass);
	}

	/* ----------------------------------------------------------------------
	 * Set Field
	 */

	@CallerSensitive
	public void setBoolean(PackedObject packedObject, boolean value) throws IllegalArgumentException, IllegalAccessException {
		Class<?> callingClass = null;
		if (!isAccessible()) {
			callingClass = Reflection.getCallerClass();
		}
		// Uses the same caller handling as the getters. A null callingClass also lets an
		// accessible final field be written.
		fieldData.setBoolean(packedObject, value, callingClass);
	}

	@CallerSensitive
	public void setByte(PackedObject packedObject, byte value) throws IllegalArgumentException, IllegalAccessException {
		Class<?> callingClass = null;
		if (!isAccessible()) {
			callingClass = Reflection.getCallerClass();
		}
		fieldData.setByte(packedObject, value, callingClass);
	}

	@CallerSensitive
	public void setChar(PackedObject packedObject, char value) throws IllegalArgumentException, IllegalAccessException {
		Class<?> callingClass = null;
		if (!isAccessible()) {
			callingClass = Reflection.getCallerClass();
		}
		fieldData.setChar(packedObject, value, callingClass);
	}

	@CallerSensitive
	public void setShort(PackedObject packedObject, short value) throws IllegalArgumentException, IllegalAccessException {
		Class<?> callingClass = null;
		if (!isAccessible()) {
			callingClass = Reflection.getCallerClass();
		}
		fieldData.setShort(packedObject, value, callingClass);
	}

	@CallerSensitive
	public void setInt(PackedObject packedObject, int value) throws IllegalArgumentException, IllegalAccessException {
		Class<?> callingClass = null;
		if (!isAccessible()) {
			callingClass = Reflection.getCallerClass();
		}
		fieldData.setInt(packedObject, value, callingClass);
	}

	@CallerSensitive
	public void setLong(PackedObject packedObject, long value) throws IllegalArgumentException, IllegalAccessException {
		Class<?> callingClass = null;
		if (!isAccessible()) {
			callingClass = Reflection.getCallerClass();
		}
		fieldData.setLong(packedObject, value, callingClass);
	}

	@CallerSensitive
	public void setFloat(PackedObject packedObject, float value) throws IllegalArgumentException, IllegalAccessException {
		Class<?> callingClass = null;
		if (!isAccessible()) {
			callingClass = Reflection.getCallerClass();
		}
		fieldData.setFloat(packedObject, value, callingClass);
	}

	@CallerSensitive
	public void setDouble(PackedObject packedObject, double value) throws IllegalArgumentException, IllegalAccessException {
		Class<?> callingClass = null;
		if (!isAccessible()) {
			callingClass = Reflection.getCallerClass();
		}
		// Accepts any field type that double values can widen into, which among the numeric fields
		// is only a double field.
		fieldData.setDouble(packedObject, value, callingClass);
	}

	@CallerSensitive
	public void setObject(PackedObject packedObject, Object value) throws IllegalArgumentException, IllegalAccessException {
		Class<?> callingClass = null;
		if (!isAccessible()) {
			callingClass = Reflection.getCallerClass();
		}
		// For inline nested fields this throws IllegalArgumentException; setNestedPackedObject is
		// their write path.
		fieldData.setObject(packedObject, value, callingClass);
	}

	@CallerSensitive
	public void setNestedPackedObject(PackedObject packedObject, PackedObject value) throws IllegalAccessException, IllegalArgumentException {
		Class<?> callingClass = null;
		if (!isAccessible()) {
			callingClass = Reflection.getCallerClass();
		}
		// Copies value into the nested storage instead of replacing a reference. Any other kind of
		// field refuses it with IllegalArgumentException.
		fieldData.setNestedObject(packedObject, value, callingClass);
	}
}
