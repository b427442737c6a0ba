package packedtest.other;

import com.ibm.jvm.packed.PackedObject;

/** A packed class in a package of its own, for the access rules. */
public class Gauge extends PackedObject {
	int level;
	protected int depth;

	/** A packed class that only this package may see. */
	static class Hidden extends PackedObject {
		public int open;
	}

	/**
	 * Hands out a Hidden; the class is not visible outside this package, which bars reading open.
	 */
	public static PackedObject newHidden() {
		return new Hidden();
	}
}
