/*
 * Drives the packed-field reflection API and the two hardware cipher entry points from the
 * caller's side, printing each outcome. main runs three stages in order: packedFields, aesUnitJob
 * and fullCryptJob. Every call is wrapped in show, which turns a thrown exception into the printed
 * result, so one refusal does not stop the run. packedFields stops after its lookup section when
 * packed support is off, and it installs a security manager only for its last section, removing it
 * in a finally block. The crypto stages reach the ciphers only through aesUnit and fullCrypt,
 * which the test classes also call.
 */
package example;

import com.ibm.jit.crypto.JITAESCryptInHardware;
import com.ibm.jit.crypto.JITFullHardwareCrypt;
import com.ibm.jvm.packed.Length;
import com.ibm.jvm.packed.PackedObject;
import com.ibm.jvm.packed.Unpacked;
import com.ibm.jvm.packed.reflect.PackedField;

import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.security.Permission;
import java.security.Permissions;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.function.Function;

/**
 * The library's start. It plays the part of the library's callers, which sit on the boot class
 * path, runs each job on input it makes and prints what comes back.
 */
public final class Example {

	/** A packed class of two ints. */
	public static class Point extends PackedObject {
		/**
		 * Public so that Circle inherits both fields for the getField(Circle, x) lookup.
		 */
		public int x;
		public int y;
	}

	/** A packed class that inherits Point's public fields. */
	public static final class Circle extends Point {
		public double radius;
	}

	/** A packed class with fields of every kind. */
	public static final class Shape extends PackedObject {
		/**
		 * One field of each primitive type; the primitive section writes some of them through one
		 * accessor type and reads them back through another.
		 */
		public byte kind;
		public short weight;
		public char tag;
		public long id;
		public float scale;
		public double area;
		public boolean visible;
		/** nested packed field */
		public Point origin;
		/** reference to a packed object */
		@Unpacked public Point anchor;
		/** plain reference field */
		public List<String> labels;
		/** nested packed array */
		@Length(3) public Point[] corners;
		/**
		 * Private with an initial value; the access-control section reads it once before
		 * setAccessible(true) and once after.
		 */
		private int secret = 42;
		/**
		 * Final and assigned only in the constructor, so the access-control section can try a
		 * setLong on a final field.
		 */
		public final long serial;
		/**
		 * Static, so PackedObject's instance-field scan skips it; the lookup section still asks
		 * for it by name.
		 */
		public static int count;

		/**
		 * PackedObject's constructor runs first through the implicit super(), so with support on,
		 * origin already holds a new Point before serial is assigned.
		 */
		public Shape(long serial) {
			this.serial = serial;
		}
	}

	/** A job whose result, or refusal, is printed. */
	private interface Job {
		/**
		 * Declared to throw any Exception so a job can make checked reflective calls; show catches
		 * whatever is thrown.
		 */
		Object run() throws Exception;
	}

	/**
	 * Lower-case hex digits with no delimiter, used both to parse the crypto inputs and to print
	 * byte results.
	 */
	private static final HexFormat hex = HexFormat.of();

	private static void show(String label, Job job) {
		Object result;
		try {
			result = job.run();
		} catch (Exception e) {
			// The exception itself becomes the result and its toString is printed; only Exceptions
			// are caught, so an Error still ends the run.
			result = e;
		}
		// Neither byte[] nor PackedField[] has a readable toString, so they print as a hex string
		// and as a list of field names; an empty PackedField[] prints [].
		if (result instanceof byte[]) {
			result = hex.formatHex((byte[])result);
		} else if (result instanceof PackedField[]) {
			result = Arrays.stream((PackedField[])result).map(PackedField::getName).toList();
		}
		System.out.println("  " + label + ": " + result);
	}

	/** The library's crypto callers reach the AES unit this way; only the boot and platform loaders may. */
	public static JITAESCryptInHardware aesUnit() {
		return JITAESCryptInHardware.getCrypto();
	}

	/** The library's crypto callers reach the full hardware cipher this way. */
	public static JITFullHardwareCrypt fullCrypt(String algorithm, String mode, int keyBits) {
		// Callers here treat a null return as a mode that is not served: fullCryptJob skips such
		// modes.
		return JITFullHardwareCrypt.getCrypto(algorithm, mode, keyBits);
	}

	/**
	 * A security manager under which code that lacks the permission to access declared members
	 * may not do so; it allows everything else.
	 */
	public static final class NoDeclaredMemberAccess extends SecurityManager {
		/**
		 * Every permission other than accessDeclaredMembers returns without any check, which is
		 * also why the later setSecurityManager(null) is allowed. accessDeclaredMembers goes to
		 * the default check against the frames on the stack.
		 */
		@Override
		public void checkPermission(Permission permission) {
			if (permission instanceof RuntimePermission && "accessDeclaredMembers".equals(permission.getName())) {
				super.checkPermission(permission);
			}
		}
	}

	/** Looks up Point's field x; the security manager check runs a copy of it that holds no permissions. */
	public static final class PointLookup implements Function<String, Object> {
		/**
		 * Returns a caught exception instead of throwing it, because Function.apply cannot throw
		 * checked exceptions; show then prints it like any other result.
		 */
		public Object apply(String lookup) {
			try {
				switch (lookup) {
				case "getDeclaredField":
					return PackedField.getDeclaredField(Point.class, "x");
				case "getDeclaredFields":
					return PackedField.getDeclaredFields(Point.class);
				default:
					return PackedField.getField(Point.class, "x");
				}
			} catch (Exception e) {
				return e;
			}
		}
	}

	/** A copy of PointLookup defined by a loader of its own, off the boot class path, without permissions. */
	@SuppressWarnings("unchecked")
	private static Function<String, Object> pointLookupWithoutPermissions() throws Exception {
		final String name = PointLookup.class.getName();
		final byte[] bytes;
		// The resource name is built from the binary name, so example.Example$PointLookup is read
		// from /example/Example$PointLookup.class.
		try (InputStream in = Example.class.getResourceAsStream("/" + name.replace('.', '/') + ".class")) {
			bytes = in.readAllBytes();
		}
		// A null code source with an empty Permissions collection: frames of a class in this
		// domain hold no permissions, so the stack check fails on them.
		final ProtectionDomain noPermissions = new ProtectionDomain(null, new Permissions());
		// defineClass defines the bytes in this new loader instead of delegating. The copy
		// therefore gets noPermissions, while its references to Point and PackedField resolve
		// through the parent loader to the same classes.
		class OwnLoader extends ClassLoader {
			Class<?> define() {
				return defineClass(name, bytes, 0, bytes.length, noPermissions);
			}
		}
		// The defined class is distinct from PointLookup, so it can be used only through the
		// Function interface that both loaders share.
		return (Function<String, Object>)new OwnLoader().define().getConstructor().newInstance();
	}

	/**
	 * Raw Class casts let String.class be passed where a packed class is expected, so the refusal
	 * shows up at run time.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static void packedFields() throws Exception {
		System.out.println("packed support enabled: " + PackedObject.isPackedSupportEnabled());
		System.out.println("field lookup");
		show("getDeclaredField(Shape, id)", () -> PackedField.getDeclaredField(Shape.class, "id"));
		show("getField(Circle, x) (inherited)", () -> PackedField.getField(Circle.class, "x"));
		show("getDeclaredField(Shape, nope)", () -> PackedField.getDeclaredField(Shape.class, "nope"));
		show("getDeclaredField(Shape, count) (static)", () -> PackedField.getDeclaredField(Shape.class, "count"));
		show("getDeclaredField(String, length) (not packed)", () -> PackedField.getDeclaredField((Class)String.class, "length"));
		show("getField(Shape, null)", () -> PackedField.getField(Shape.class, null));
		// With support off, PackedObject's constructor creates no nested objects, so only the
		// lookup section runs.
		if (!PackedObject.isPackedSupportEnabled()) {
			return;
		}

		System.out.println("field lists");
		show("getDeclaredFields(Shape)", () -> PackedField.getDeclaredFields(Shape.class));
		show("getFields(Circle)", () -> PackedField.getFields(Circle.class));
		show("getFields(String) (not packed)", () -> PackedField.getFields((Class)String.class));

		System.out.println("field description");
		final PackedField labels = PackedField.getDeclaredField(Shape.class, "labels");
		show("name, type, generic type", () -> labels.getName() + ", " + labels.getType().getName() + ", " + labels.getGenericType());
		show("modifiers, declaring class", () -> Modifier.toString(labels.getModifiers()) + ", " + labels.getDeclaringClass().getName());
		show("toString", labels::toString);
		show("toGenericString", labels::toGenericString);
		show("annotations of anchor", () -> Arrays.toString(PackedField.getDeclaredField(Shape.class, "anchor").getDeclaredAnnotations()));
		show("@Length of corners", () -> PackedField.getDeclaredField(Shape.class, "corners").getAnnotation(Length.class));
		show("isNestedPacked origin, anchor", () -> PackedField.getDeclaredField(Shape.class, "origin").isNestedPacked() + ", " + PackedField.getDeclaredField(Shape.class, "anchor").isNestedPacked());
		show("two lookups equal, same hashCode", () -> labels.equals(PackedField.getDeclaredField(Shape.class, "labels")) + ", " + (labels.hashCode() == PackedField.getDeclaredField(Shape.class, "labels").hashCode()));

		System.out.println("primitive fields");
		// With support on, origin already holds a fresh Point, while anchor (marked @Unpacked) and
		// corners are still null.
		final Shape shape = new Shape(7);
		final PackedField kind = PackedField.getDeclaredField(Shape.class, "kind");
		final PackedField weight = PackedField.getDeclaredField(Shape.class, "weight");
		final PackedField id = PackedField.getDeclaredField(Shape.class, "id");
		final PackedField scale = PackedField.getDeclaredField(Shape.class, "scale");
		// The byte field is read back through getInt, getDouble and getObject; the printed simple
		// class name shows which box getObject returns.
		kind.setByte(shape, (byte)-5);
		show("setByte(kind, -5); getInt, getDouble, getObject", () -> kind.getInt(shape) + ", " + kind.getDouble(shape) + ", " + kind.getObject(shape).getClass().getSimpleName() + " " + kind.getObject(shape));
		weight.setObject(shape, (byte)-7);
		show("setObject(weight, Byte -7); getShort", () -> weight.getShort(shape));
		id.setInt(shape, 123456);
		show("setInt(id, 123456); getObject", () -> id.getObject(shape).getClass().getSimpleName() + " " + id.getObject(shape));
		// 16777217 is 2^24 + 1, which a float cannot hold exactly: an int-to-float conversion
		// rounds it to 16777216.0.
		scale.setObject(shape, 16777217);
		show("setObject(scale, Integer 16777217); getFloat", () -> scale.getFloat(shape));
		show("getByte(id) (narrowing)", () -> id.getByte(shape));
		show("setObject(weight, Integer 1) (wrong box)", () -> { weight.setObject(shape, 1); return "set"; });
		show("setObject(id, null)", () -> { id.setObject(shape, null); return "set"; });

		System.out.println("reference fields");
		final PackedField anchor = PackedField.getDeclaredField(Shape.class, "anchor");
		// anchor is @Unpacked, so it takes pin as a plain reference; the == check below tests that
		// identity.
		final Point pin = new Point();
		labels.setObject(shape, List.of("red", "round"));
		anchor.setObject(shape, pin);
		show("setObject(labels, [red, round]); getObject", () -> labels.getObject(shape));
		show("setObject(anchor, pin); getObject is pin", () -> anchor.getObject(shape) == pin);
		show("setObject(labels, \"red\") (wrong type)", () -> { labels.setObject(shape, "red"); return "set"; });

		System.out.println("nested packed fields");
		final PackedField origin = PackedField.getDeclaredField(Shape.class, "origin");
		final PackedField x = PackedField.getField(Point.class, "x");
		final PackedField y = PackedField.getField(Point.class, "y");
		// This is the Point the constructor put in origin. The later check compares origin against
		// it to tell whether setNestedPackedObject copied into it or replaced it.
		final Point nested = (Point)origin.getObject(shape);
		final Point value = new Point();
		x.setInt(value, 3);
		y.setInt(value, 4);
		origin.setNestedPackedObject(shape, value);
		// value.x changes after the set, so the printed (x, y) shows whether origin took a copy of
		// value or value itself.
		x.setInt(value, 99);
		show("setNestedPackedObject(origin, (3, 4)); then value.x = 99; origin", () -> "(" + x.getInt(nested) + ", " + y.getInt(nested) + "), same nested object: " + (origin.getObject(shape) == nested));
		// Circle extends Point, so the field's declared type would accept it; this job shows how a
		// subclass value is handled.
		show("setNestedPackedObject(origin, a Circle) (not the exact class)", () -> { origin.setNestedPackedObject(shape, new Circle()); return "set"; });
		show("getNestedArrayLength(corners)", () -> PackedField.getDeclaredField(Shape.class, "corners").getNestedArrayLength());
		// corners stays null here: isNestedPacked tests isPackedClass, and that is false for the
		// array type Point[], so PackedObject's constructor never fills it.
		show("getObject(corners) (host limit)", () -> PackedField.getDeclaredField(Shape.class, "corners").getObject(shape));

		System.out.println("access control");
		final PackedField secret = PackedField.getDeclaredField(Shape.class, "secret");
		final PackedField serial = PackedField.getDeclaredField(Shape.class, "serial");
		show("getInt(secret) (private)", () -> secret.getInt(shape));
		secret.setAccessible(true);
		show("setAccessible(true); getInt(secret)", () -> secret.getInt(shape));
		show("setLong(serial, 8) (final)", () -> { serial.setLong(shape, 8); return "set"; });
		// x was looked up on Point, and Shape is not a Point, so the instance does not match the
		// field's declaring class.
		show("getInt(x) of a Shape (wrong instance class)", () -> x.getInt(shape));
		show("getInt(x) of null", () -> x.getInt(null));

		System.out.println("security manager forbidding declared-member access");
		// Built before the manager is installed. Afterwards only accessDeclaredMembers is refused,
		// and only where a frame without that permission is on the stack, as the copy's frames
		// are.
		final Function<String, Object> unprivileged = pointLookupWithoutPermissions();
		System.setSecurityManager(new NoDeclaredMemberAccess());
		try {
			// These three strings match PointLookup's switch; "getField" falls through to its
			// default case.
			for (String lookup : new String[] {"getDeclaredField", "getDeclaredFields", "getField"}) {
				show(lookup + " on Point, by code of another loader without permissions", () -> unprivileged.apply(lookup));
			}
		} finally {
			// Permitted because the manager allows every permission except accessDeclaredMembers;
			// the finally removes the manager even if an Error escapes show.
			System.setSecurityManager(null);
		}
	}

	private static void aesUnitJob() {
		System.out.println("AES unit");
		final JITAESCryptInHardware aes = aesUnit();
		show("isAESSupportedByHardware", aes::isAESSupportedByHardware);
		final byte[] key = hex.parseHex("000102030405060708090a0b0c0d0e0f");
		final byte[] plain = hex.parseHex("00112233445566778899aabbccddeeff" + "48656c6c6f2c2041455320756e697421");
		// A 128-bit AES key expands to 11 round keys of 4 words, 44 ints; the 256-bit case in the
		// unit test needs 60.
		final int[] expanded = new int[44];
		final byte[] encrypted = new byte[32];
		final byte[] decrypted = new byte[32];
		show("expandAESKeyInHardware(000102...0f, 128 bits)", () -> aes.expandAESKeyInHardware(key, expanded, 128));
		show("first and last words of the expanded key", () -> String.format("%08x, %08x", expanded[0], expanded[43]));
		// On success the filled encrypted array is printed as hex; otherwise the false that came
		// back is printed.
		show("encrypt " + hex.formatHex(plain), () -> aes.doAESInHardware(plain, 0, 32, encrypted, 0, expanded, 128, true) ? encrypted : false);
		show("decrypt it back", () -> aes.doAESInHardware(encrypted, 0, 32, decrypted, 0, expanded, 128, false) ? decrypted : false);
		// 20 is not a multiple of the 16-byte block, a case that AESUnitTest asserts returns
		// false.
		show("encrypt 20 bytes (not whole blocks)", () -> aes.doAESInHardware(plain, 0, 20, encrypted, 0, expanded, 128, true));
	}

	private static void fullCryptJob() {
		System.out.println("full hardware cipher, os.arch " + System.getProperty("os.arch"));
		// The pairs include modes that FullHardwareCryptZTest asserts are refused: AES with CFB12
		// and AES with XTS.
		final String[][] checks = {{"AES", "CBC"}, {"DESede", "ECB"}, {"DES", "CFB64"}, {"AES", "CFB136"}, {"AES", "CFB12"}, {"AES", "XTS"}};
		for (String[] check : checks) {
			show("isSupportedByHardware(" + check[0] + ", " + check[1] + ")", () -> JITFullHardwareCrypt.isSupportedByHardware(check[0], check[1]));
		}
		// 100 is not an AES key size; FullHardwareCryptZTest expects null for such a request.
		show("getCrypto(AES, CBC, 100)", () -> fullCrypt("AES", "CBC", 100));
		final byte[] key = hex.parseHex("2b7e151628aed2a6abf7158809cf4f3c");
		final byte[] iv = hex.parseHex("000102030405060708090a0b0c0d0e0f");
		// Two 16-byte counter blocks, one for each block of plain; the second is the first plus
		// one, so ...feff carries to ...ff00.
		final byte[] counters = hex.parseHex("f0f1f2f3f4f5f6f7f8f9fafbfcfdfeff" + "f0f1f2f3f4f5f6f7f8f9fafbfcfdff00");
		final byte[] plain = hex.parseHex("6bc1bee22e409f96e93d7e117393172a" + "ae2d8a571e03ac9c9eb76fac45af8e51");
		System.out.println("  plaintext " + hex.formatHex(plain));
		for (String mode : new String[] {"ECB", "CBC", "CFB", "OFB", "CTR"}) {
			// Encryption and decryption use separate objects because init fixes the direction and
			// the chaining value moves as each object ciphers.
			final JITFullHardwareCrypt encrypt = fullCrypt("AES", mode, 128);
			final JITFullHardwareCrypt decrypt = fullCrypt("AES", mode, 128);
			show("getCrypto(AES, " + mode + ", 128)", () -> encrypt == null ? null : "block " + encrypt.getBlockSize() + ", IV " + encrypt.getIVSize() + ", key " + encrypt.getKeySize());
			if (encrypt == null) {
				continue;
			}
			if (mode.equals("CFB")) {
				// a 1-byte segment: CFB8
				encrypt.init(true, key, iv, 1);
				decrypt.init(false, key, iv, 1);
			} else if (encrypt.getIVSize() > 0) {
				encrypt.init(true, key, iv);
				decrypt.init(false, key, iv);
			} else {
				encrypt.init(true, key);
				decrypt.init(false, key);
			}
			final byte[] encrypted = zCipher(encrypt, mode, plain, counters);
			show("  encrypt", () -> encrypted);
			// This is the chaining value the object holds now; for CBC, FullHardwareCryptZTest
			// shows it equals the last ciphertext block.
			show("  chaining value after encrypt", encrypt::getIV);
			show("  decrypt it back", () -> zCipher(decrypt, mode, encrypted, counters));
		}
	}

	/** Ciphers all of input; CTR takes a counter block for each block of input. */
	private static byte[] zCipher(JITFullHardwareCrypt crypto, String mode, byte[] input, byte[] counters) {
		final byte[] output = new byte[input.length];
		if (mode.equals("CTR")) {
			// CTR takes one counter block for each block of input, so the 32-byte counters match
			// the 32-byte input.
			crypto.cipher(input, input.length, 0, output, 0, counters, counters.length);
		} else {
			crypto.cipher(input, input.length, 0, output, 0);
		}
		return output;
	}

	public static void main(String[] args) throws Exception {
		packedFields();
		aesUnitJob();
		fullCryptJob();
	}
}
