package com.ibm.oti.vm;

/**
 * Gives the class library access to what the VM knows of classes and loaders.
 */
public interface VMLangAccess {

	/**
	 * @return the loader of the platform's extension classes
	 */
	ClassLoader getExtClassLoader();

	/**
	 * @return the name of the package of clazz, "" for the unnamed package
	 */
	String getPackageName(Class<?> clazz);
}
