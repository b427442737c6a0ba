package com.ibm.oti.vm;

/**
 * Entry point to the VM's services for the class library.
 */
public final class VM {

	/**
	 * The access that this host's public API gives: the platform loader holds the extension classes.
	 */
	private static final VMLangAccess vmLangAccess = new VMLangAccess() {
		public ClassLoader getExtClassLoader() {
			// The platform loader takes the place that the extension loader held.
			return ClassLoader.getPlatformClassLoader();
		}

		public String getPackageName(Class<?> clazz) {
			// For an array class this is its element type's package.
			return clazz.getPackageName();
		}
	};

	private VM() {
	}

	public static VMLangAccess getVMLangAccess() {
		return vmLangAccess;
	}
}
