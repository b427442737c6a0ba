/*
 * Exercises the PackedField reflection API against small packed classes declared here and in
 * another package. It covers lookup by name and in lists, and how a field describes itself
 * compared with java.lang.reflect.Field. It also covers typed reads and writes with widening and
 * type checks, by-value copying of nested packed fields, and access checks made against the
 * calling class. Deep and Gauge supply the classes in packedtest.other that the protected and
 * package-private cases need.
 */
package packedtest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.jvm.packed.Length;
import com.ibm.jvm.packed.PackedObject;
import com.ibm.jvm.packed.Unpacked;
import com.ibm.jvm.packed.reflect.PackedField;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import packedtest.other.Gauge;

/** Packed field lookup, lists, description, reads and writes, access rules. */
@SuppressWarnings({"unchecked", "rawtypes"})
public class PackedFieldTest {

	// The smallest packed class, with one int field; Mid nests it, and Sample.ref and Sample.pair
	// are declared with it as their type.
	public static class Inner extends PackedObject {
		public int v;
	}

	// Declares nothing, so v is found only by the inherited lookups (getField, getFields) and not
	// by the declared ones.
	public static class InnerChild extends Inner {
	}

	// A new Mid already holds a non-null inner, so the nested-copy test can check that the
	// embedded objects keep their identity.
	public static class Mid extends PackedObject {
		public Inner inner;
		public int w;
	}

	// One field of each primitive type, a nested packed field (mid), an @Unpacked reference (ref),
	// a plain reference (names) and a nested array (pair), plus private, final, package-private
	// and static fields for the access and listing cases.
	public static class Sample extends PackedObject {
		public byte b;
		public short s;
		public char c;
		public int i;
		public long l;
		public float f;
		public double d;
		public boolean z;
		public Mid mid;
		@Unpacked public Inner ref;
		public List<String> names;
		@Length(2) public Inner[] pair;
		private int hidden = 11;
		public final int fixed = 5;
		int near;
		/**
		 * Being static, it is left out of the lists, and a lookup of it by name throws
		 * IllegalArgumentException rather than NoSuchFieldException.
		 */
		public static int shared;
	}

	// A declared lookup only, so inherited fields are not found through this helper (see
	// InnerChild).
	private static PackedField field(Class<? extends PackedObject> clazz, String name) throws NoSuchFieldException {
		return PackedField.getDeclaredField(clazz, name);
	}

	private static List<String> names(PackedField[] fields) {
		return Arrays.stream(fields).map(PackedField::getName).toList();
	}

	@Test
	public void looksUpDeclaredAndInheritedFields() throws Exception {
		// A PackedField prints just like the Field it mirrors.
		assertEquals(Sample.class.getField("i").toString(), field(Sample.class, "i").toString());
		PackedField inherited = PackedField.getField(InnerChild.class, "v");
		assertEquals(Inner.class, inherited.getDeclaringClass());
		// getDeclaredField sees only the class's own declarations, so the inherited v is missing.
		assertThrows(NoSuchFieldException.class, () -> field(InnerChild.class, "v"));
	}

	@Test
	public void lookupRefusals() {
		assertThrows(NoSuchFieldException.class, () -> field(Sample.class, "nope"));
		// getField finds public fields only, so the private hidden is not found even though Sample
		// declares it.
		assertThrows(NoSuchFieldException.class, () -> PackedField.getField(Sample.class, "hidden"));
		assertThrows(IllegalArgumentException.class, () -> field(Sample.class, "shared"));
		assertThrows(IllegalArgumentException.class, () -> PackedField.getField(Sample.class, "shared"));
		// String is not a PackedObject subclass; the raw Class cast gets it past the generic bound
		// so that the runtime check can refuse it.
		assertThrows(IllegalArgumentException.class, () -> PackedField.getDeclaredField((Class)String.class, "value"));
		assertThrows(IllegalArgumentException.class, () -> PackedField.getField((Class)String.class, "CASE_INSENSITIVE_ORDER"));
		assertThrows(NullPointerException.class, () -> field(null, "i"));
		assertThrows(NullPointerException.class, () -> field(Sample.class, null));
		assertThrows(NullPointerException.class, () -> PackedField.getFields(null));
	}

	@Test
	public void listsInstanceFieldsOnly() {
		// Declaration order is kept, and the static shared is the only field dropped; private,
		// final and package-private fields stay.
		assertEquals(List.of("b", "s", "c", "i", "l", "f", "d", "z", "mid", "ref", "names", "pair", "hidden", "fixed", "near"),
				names(PackedField.getDeclaredFields(Sample.class)));
		assertEquals(List.of("v"), names(PackedField.getFields(InnerChild.class)));
		assertEquals(0, PackedField.getDeclaredFields(InnerChild.class).length);
		// A class that is not packed yields an empty array here, whereas the by-name lookups throw
		// for it.
		assertEquals(0, PackedField.getDeclaredFields((Class)String.class).length);
	}

	@Test
	public void describesTheField() throws Exception {
		PackedField names = field(Sample.class, "names");
		Field reflected = Sample.class.getDeclaredField("names");
		assertEquals("names", names.getName());
		assertEquals(List.class, names.getType());
		assertEquals(reflected.getGenericType(), names.getGenericType());
		assertEquals(reflected.getModifiers(), names.getModifiers());
		assertEquals(Sample.class, names.getDeclaringClass());
		assertEquals(reflected.toString(), names.toString());
		// The generic form carries the type argument, which toString leaves out.
		assertEquals("public java.util.List<java.lang.String> packedtest.PackedFieldTest$Sample.names", names.toGenericString());
		assertEquals(2, field(Sample.class, "pair").getAnnotation(Length.class).value());
		assertEquals(Unpacked.class, field(Sample.class, "ref").getDeclaredAnnotations()[0].annotationType());
		// mid and the @Length array pair count as nested packed, while ref, marked @Unpacked, does
		// not.
		assertTrue(field(Sample.class, "mid").isNestedPacked());
		assertTrue(field(Sample.class, "pair").isNestedPacked());
		assertFalse(field(Sample.class, "ref").isNestedPacked());
		// Two lookups of the same field are equal and have equal hashes, but a PackedField is
		// never equal to the Field it mirrors.
		assertEquals(names, field(Sample.class, "names"));
		assertEquals(names.hashCode(), field(Sample.class, "names").hashCode());
		assertNotEquals(names, field(Sample.class, "ref"));
		assertNotEquals(names, reflected);
	}

	@Test
	public void readsAndWritesPrimitivesWidening() throws Exception {
		Sample sample = new Sample();
		PackedField b = field(Sample.class, "b");
		// Reads widen as Java primitives do: byte -1 reads back as short -1, as -1L and as -1.0,
		// and getObject boxes it as a Byte.
		b.setByte(sample, (byte)-1);
		assertEquals(-1, b.getShort(sample));
		assertEquals(-1L, b.getLong(sample));
		assertEquals(-1.0, b.getDouble(sample));
		assertEquals(Byte.valueOf((byte)-1), b.getObject(sample));
		PackedField c = field(Sample.class, "c");
		// setObject unboxes and then widens, so the Character 'A' stored into a char reads back as
		// int 65.
		c.setObject(sample, 'A');
		assertEquals(65, c.getInt(sample));
		field(Sample.class, "s").setObject(sample, (byte)-7);
		assertEquals(-7, sample.s);
		field(Sample.class, "i").setChar(sample, 'B');
		assertEquals(66, sample.i);
		field(Sample.class, "l").setObject(sample, 'C');
		assertEquals(67L, sample.l);
		// Widening from int to float may round: 16777217 needs 25 significant bits but a float
		// holds 24, so it is stored as 16777216.0f.
		field(Sample.class, "f").setObject(sample, 16777217);
		assertEquals(16777216.0f, sample.f);
		field(Sample.class, "d").setObject(sample, 2.5f);
		assertEquals(2.5, sample.d);
		field(Sample.class, "z").setObject(sample, true);
		assertEquals(Boolean.TRUE, field(Sample.class, "z").getObject(sample));
	}

	@Test
	public void refusesNarrowingWrongBoxesAndNull() throws Exception {
		Sample sample = new Sample();
		PackedField i = field(Sample.class, "i");
		PackedField c = field(Sample.class, "c");
		// Only widening is allowed. int to short narrows; char to short is refused because char is
		// unsigned; byte to char is refused too; boolean converts to nothing.
		assertThrows(IllegalArgumentException.class, () -> i.getShort(sample));
		assertThrows(IllegalArgumentException.class, () -> c.getShort(sample));
		assertThrows(IllegalArgumentException.class, () -> field(Sample.class, "b").getChar(sample));
		assertThrows(IllegalArgumentException.class, () -> i.getBoolean(sample));
		assertThrows(IllegalArgumentException.class, () -> i.setLong(sample, 1L));
		assertThrows(IllegalArgumentException.class, () -> c.setByte(sample, (byte)1));
		assertThrows(IllegalArgumentException.class, () -> field(Sample.class, "f").setDouble(sample, 1.0));
		// Boxed values follow the same rule after unboxing: a Long into an int narrows, a Boolean
		// and an Integer cross kinds, a Byte into a char is refused, and null cannot become a
		// primitive.
		assertThrows(IllegalArgumentException.class, () -> i.setObject(sample, 1L));
		assertThrows(IllegalArgumentException.class, () -> i.setObject(sample, Boolean.TRUE));
		assertThrows(IllegalArgumentException.class, () -> c.setObject(sample, (byte)1));
		assertThrows(IllegalArgumentException.class, () -> field(Sample.class, "z").setObject(sample, 1));
		assertThrows(IllegalArgumentException.class, () -> i.setObject(sample, null));
		// None of the refused writes changed the field.
		assertEquals(0, sample.i);
	}

	@Test
	public void readsAndWritesReferencesTypeChecked() throws Exception {
		Sample sample = new Sample();
		PackedField names = field(Sample.class, "names");
		PackedField ref = field(Sample.class, "ref");
		names.setObject(sample, List.of("a", "b"));
		assertEquals(List.of("a", "b"), names.getObject(sample));
		// Reference writes check the value against the declared type, and a String is not a List.
		assertThrows(IllegalArgumentException.class, () -> names.setObject(sample, "a"));
		InnerChild child = new InnerChild();
		// A subclass instance is accepted and stored by reference, so the same object reads back.
		ref.setObject(sample, child);
		assertSame(child, ref.getObject(sample));
		assertThrows(IllegalArgumentException.class, () -> ref.setObject(sample, new Mid()));
		ref.setObject(sample, null);
		assertNull(ref.getObject(sample));
		// The primitive getters refuse a reference field.
		assertThrows(IllegalArgumentException.class, () -> names.getInt(sample));
	}

	@Test
	public void nestedFieldsCopyByValue() throws Exception {
		Sample sample = new Sample();
		PackedField mid = field(Sample.class, "mid");
		// Reading a nested field returns the object embedded in sample, not a copy.
		Mid nested = (Mid)mid.getObject(sample);
		assertNotNull(nested.inner);
		Inner ownInner = nested.inner;
		Mid value = new Mid();
		value.w = 4;
		value.inner.v = 9;
		// The call copies the contents of value, its nested Inner included, into the embedded Mid.
		// Setting value.inner.v to 10 afterwards does not show, and both nested and its inner keep
		// their identity.
		mid.setNestedPackedObject(sample, value);
		value.inner.v = 10;
		assertSame(nested, mid.getObject(sample));
		assertSame(ownInner, nested.inner);
		assertEquals(4, nested.w);
		assertEquals(9, nested.inner.v);
		PackedField inner = field(Mid.class, "inner");
		// The copy needs the exact declared type, so an InnerChild is refused for an Inner field.
		assertThrows(IllegalArgumentException.class, () -> inner.setNestedPackedObject(nested, new InnerChild()));
		assertThrows(NullPointerException.class, () -> mid.setNestedPackedObject(sample, null));
		// A nested field cannot be rebound with setObject, and setNestedPackedObject refuses the
		// unpacked ref.
		assertThrows(IllegalArgumentException.class, () -> mid.setObject(sample, value));
		assertThrows(IllegalArgumentException.class, () -> field(Sample.class, "ref").setNestedPackedObject(sample, new Inner()));
		// Only nested arrays have a length; mid is a nested object, not an array.
		assertEquals(2, field(Sample.class, "pair").getNestedArrayLength());
		assertThrows(IllegalArgumentException.class, () -> mid.getNestedArrayLength());
	}

	@Test
	public void checksAccessAgainstTheCaller() throws Exception {
		Sample sample = new Sample();
		PackedField hidden = field(Sample.class, "hidden");
		// The private hidden is refused to this class for reads and writes until
		// setAccessible(true) lifts the check.
		assertThrows(IllegalAccessException.class, () -> hidden.getInt(sample));
		assertThrows(IllegalAccessException.class, () -> hidden.setInt(sample, 1));
		hidden.setAccessible(true);
		assertEquals(11, hidden.getInt(sample));

		// A final field can be read freely, but writes are refused until setAccessible(true);
		// after that the write goes through.
		PackedField fixed = field(Sample.class, "fixed");
		assertEquals(5, fixed.getInt(sample));
		assertThrows(IllegalAccessException.class, () -> fixed.setInt(sample, 6));
		fixed.setAccessible(true);
		fixed.setInt(sample, 6);
		assertEquals(6, fixed.getInt(sample));

		// The package-private near is open to this class, which shares Sample's package.
		field(Sample.class, "near").setInt(sample, 3);
		assertEquals(3, sample.near);
		Gauge gauge = new Gauge();
		// Gauge lives in packedtest.other, so its package-private level is refused here.
		assertThrows(IllegalAccessException.class, () -> field(Gauge.class, "level").getInt(gauge));
		PackedField depth = field(Gauge.class, "depth");
		assertThrows(IllegalAccessException.class, () -> depth.getInt(gauge));
		// This class is neither in Gauge's package nor a subclass, so the protected depth is
		// refused to it. Deep, a Gauge subclass, may read depth on a Deep but not on a plain
		// Gauge.
		assertEquals(0, Deep.read(depth, new Deep()));
		assertThrows(IllegalAccessException.class, () -> Deep.read(depth, gauge));
		// Hidden is package-private in packedtest.other, so even its public field open is refused,
		// because the class itself is not accessible here.
		PackedObject hiddenClassObject = Gauge.newHidden();
		assertThrows(IllegalAccessException.class, () -> field(hiddenClassObject.getClass(), "open").getInt(hiddenClassObject));
	}

	@Test
	public void refusesWrongAndNullInstances() throws Exception {
		PackedField v = field(Inner.class, "v");
		// The instance must be of the declaring class or a subclass, and setAccessible does not
		// lift that check. Mid is refused, an InnerChild is accepted, and null throws
		// NullPointerException.
		assertThrows(IllegalArgumentException.class, () -> v.getInt(new Mid()));
		assertThrows(IllegalArgumentException.class, () -> v.setInt(new Mid(), 1));
		assertEquals(0, v.getInt(new InnerChild()));
		assertThrows(NullPointerException.class, () -> v.getInt(null));
		v.setAccessible(true);
		assertThrows(IllegalArgumentException.class, () -> v.getInt(new Mid()));
	}
}
