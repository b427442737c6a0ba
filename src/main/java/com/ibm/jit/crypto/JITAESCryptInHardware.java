package com.ibm.jit.crypto;

import com.ibm.oti.vm.VM;

import sun.reflect.CallerSensitive;
import sun.reflect.Reflection;

/*
 * This class provides the interface between the JAVA JIT crypto code and that part
 * of the JIT that provides hardware support for AES. It is implemented by natives
 * that are available with the JIT library.
 */
public final class JITAESCryptInHardware
{

	private static final JITAESCryptInHardware crypto = new JITAESCryptInHardware();
	private JITAESCryptInHardware () {}

	/**
	 * Read once at class load; any casing of "true" disables hardware use, and a missing property
	 * counts as "false".
	 */
	private static final boolean disableHardwareAcceleration = System.getProperty("com.ibm.jit.crypto.nohardwarecrypt", "false").equalsIgnoreCase("true");

	/**
	 * @return
	 * instance of this class
	 * @throws SecurityException
	 * if caller is not on a system class loader
	 */
	@CallerSensitive
	public static JITAESCryptInHardware getCrypto () {
		// Only callers loaded by the bootstrap loader (null) or the extension loader get the
		// instance; any other loader gets a SecurityException.
		ClassLoader cl = Reflection.getCallerClass().getClassLoader();
		if (null!=cl && cl!=VM.getVMLangAccess().getExtClassLoader() ) {
			throw new SecurityException(JITAESCryptInHardware.class.getName());
		}
		return crypto;
	}

	/*
	 * Tell us if hardware support is present.
	 */
	private native boolean isAESSupportedByHardwareImpl ();

	public native boolean expandAESKeyInHardware(byte[] aeskey, int[] key_enc_out, int key_len);

	public native boolean doAESInHardware(byte[] inputBuffer, int inputBufferOffset, int inputLength, byte[] result,
		int resultOffset, int[] key_enc, int keyLen, boolean isEncrypt);

	public boolean isAESSupportedByHardware () {

		// The property is checked first, so the native query is skipped when acceleration is
		// disabled.
		return ! disableHardwareAcceleration && isAESSupportedByHardwareImpl();
	}

}
