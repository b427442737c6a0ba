package packedtest;

import com.ibm.jvm.packed.PackedObject;
import com.ibm.jvm.packed.reflect.PackedField;

import packedtest.other.Gauge;

/** A subclass of Gauge in another package: a caller that protected fields may admit. */
public class Deep extends Gauge {
	/**
	 * Called from Deep, so protected depth is open only on Deep instances.
	 */
	static int read(PackedField field, PackedObject object) throws IllegalAccessException {
		return field.getInt(object);
	}
}
