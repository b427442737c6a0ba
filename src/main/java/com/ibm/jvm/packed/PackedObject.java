package com.ibm.jvm.packed;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;

/**
 * The base of every packed class. A packed class is a proper subclass of PackedObject; a packed
 * array class is an array class whose component is a packed class.
 * <p>
 * Packed objects are ordinary Java objects here. A nested packed field (a field of a packed class
 * type without {@link Unpacked}) holds an object of its own, which the constructor creates while
 * packed support is on, so nested data is never null.
 */
public abstract class PackedObject {

	/**
	 * Read once at class load; any casing of "true" enables packed support, and a missing property
	 * counts as "false".
	 */
	private static final boolean packedSupportEnabled = AccessController.doPrivileged(new PrivilegedAction<String>() {
		public String run() {
			return System.getProperty("com.ibm.jvm.packed.enable", "false");
		}
	}).equalsIgnoreCase("true");

	/**
	 * This runs before any subclass field initializer, so an initializer that assigns a nested
	 * field replaces the object made here. With support off, nested fields stay null.
	 */
	protected PackedObject() {
		if (packedSupportEnabled) {
			try {
				// The list covers the runtime class and every superclass below PackedObject, so
				// nested fields at each level are filled.
				for (Field field : instanceFields.get(getClass())) {
					if (isNestedPacked(field)) {
						/* only the look-up is privileged: the nested type's constructor runs as its creator's code */
						field.set(this, constructors.get(field.getType()).newInstance());
					}
				}
			} catch (ReflectiveOperationException e) {
				// A nested type that is abstract, or whose constructor throws, ends up here. A
				// missing no-argument constructor surfaces as IllegalStateException from the
				// lookup itself.
				throw new IllegalStateException(e);
			}
		}
	}

	public static boolean isPackedSupportEnabled() {
		return packedSupportEnabled;
	}

	public static boolean isPackedClass(Class<?> clazz) {
		return PackedObject.class.isAssignableFrom(clazz) && PackedObject.class != clazz;
	}

	public static boolean isPackedArray(Class<?> clazz) {
		// Only one level is checked: Point[][] is not a packed array, since its component Point[]
		// is not a packed class.
		return clazz.isArray() && isPackedClass(clazz.getComponentType());
	}

	/**
	 * Copies the contents of source, an object of this object's class, into this object. Nested
	 * packed fields are copied by value, into this object's own nested objects.
	 */
	public void copyFrom(PackedObject source) {
		// Nested fields must be non-null in both objects, which the constructor ensures only with
		// support on. A source that is not an instance of a field's declaring class makes
		// field.get throw IllegalArgumentException.
		try {
			for (Field field : instanceFields.get(getClass())) {
				if (isNestedPacked(field)) {
					((PackedObject)field.get(this)).copyFrom((PackedObject)field.get(source));
				} else {
					field.set(this, field.get(source));
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static boolean isNestedPacked(Field field) {
		return isPackedClass(field.getType()) && !field.isAnnotationPresent(Unpacked.class);
	}

	/**
	 * The instance fields that a class and its superclasses below PackedObject declare, made
	 * accessible; found once for each class, with this library's own permissions.
	 */
	private static final ClassValue<List<Field>> instanceFields = new ClassValue<List<Field>>() {
		@Override
		protected List<Field> computeValue(final Class<?> clazz) {
			return AccessController.doPrivileged(new PrivilegedAction<List<Field>>() {
				public List<Field> run() {
					List<Field> fields = new ArrayList<>();
					// Subclass fields come first. The walk ends at PackedObject, so clazz must be
					// one of its subclasses.
					for (Class<?> c = clazz; c != PackedObject.class; c = c.getSuperclass()) {
						for (Field field : c.getDeclaredFields()) {
							if (!Modifier.isStatic(field.getModifiers())) {
								// This is done inside the privileged action, so callers without
								// the reflection permission still get accessible fields.
								field.setAccessible(true);
								fields.add(field);
							}
						}
					}
					return fields;
				}
			});
		}
	};

	/**
	 * The no-argument constructor of a nested packed type, made accessible; found once for each
	 * type, with this library's own permissions.
	 */
	private static final ClassValue<Constructor<?>> constructors = new ClassValue<Constructor<?>>() {
		@Override
		protected Constructor<?> computeValue(final Class<?> type) {
			return AccessController.doPrivileged(new PrivilegedAction<Constructor<?>>() {
				public Constructor<?> run() {
					try {
						// Only a no-argument constructor is looked up, so a type without one
						// cannot be nested.
						Constructor<?> constructor = type.getDeclaredConstructor();
						constructor.setAccessible(true);
						return constructor;
					} catch (NoSuchMethodException e) {
						throw new IllegalStateException(e);
					}
				}
			});
		}
	};
}
