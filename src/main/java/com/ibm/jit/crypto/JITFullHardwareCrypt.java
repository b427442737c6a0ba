/*
 * Maps cipher requests onto hardware function codes, and only the s390 backend is wired up. The
 * static block picks the backend from os.arch and, on s390/s390x, has natives fill one 16-byte
 * support bitmap per mode. isSupportedByHardware checks the knownParms table and those bitmaps,
 * and getCrypto returns a fresh copy of the matching table entry. Callers must call an init
 * overload to set the direction and the IV-plus-key buffer before cipher. cipher then builds the
 * final function code and passes the buffer to the native for that mode.
 */
package com.ibm.jit.crypto;

import com.ibm.oti.vm.VM;

import java.util.Arrays;

import sun.reflect.CallerSensitive;
import sun.reflect.Reflection;

/*
 * Provides the interface between the JAVA crypto code and hardware cipher
 * support that is implemented by natives in the JIT library.
 */
public final class JITFullHardwareCrypt {
	
	/**
	 * Buffer holding the IV (first _ivLength bytes) followed by the key.
	 */
	private byte[] _IV_And_key;
	
	/**
	 * Current mode is encrypt if _modeIsEncrypt is true.  Else mode is decrypt.
	 */
	private boolean _modeIsEncrypt;
	
	
	/**
	 * CFB size passed to the hardware in the top byte of the function code.
	 */
	private byte _cfbSize;
	
	/**
	 * Used for modes that need no separate counter: it passes a null counter of size 0 to
	 * z_cipher. When assertions are on, the backend must be z.
	 */
	public void cipher(byte[] startInPtr, int startTextLen, int startOutPtr, byte[] startOutPtrPtr, int cryptLen_scratchStart) {
		assert backs == hw.zseries;
		z_cipher(startInPtr, startTextLen, startOutPtr, startOutPtrPtr, cryptLen_scratchStart, null,0);
	}
	/**
	 * Used for CTR: the counter and its size go through to z_kmctr untouched, because _IV_And_key
	 * holds no IV for CTR.
	 */
	public void cipher(byte[] startInPtr, int startTextLen, int startOutPtr, byte[] startOutPtrPtr, int cryptLen_scratchStart, byte[] IV_for_kmctr, int IV_for_kmctr_size) {
		assert backs == hw.zseries;
		z_cipher(startInPtr, startTextLen, startOutPtr, startOutPtrPtr, cryptLen_scratchStart, IV_for_kmctr, IV_for_kmctr_size);
	}

	/* Sets the IV and the key from one buffer laid out as _IV_And_key is: the IV (first
	 * _ivLength bytes, none for ECB and CTR) followed by the key.
	 */
	public void init(boolean isEncrypt, byte[] t_IV_And_key) {
		// t_IV_And_key must hold at least _ivLength + _keyLengthBytes bytes, or arraycopy throws
		// IndexOutOfBoundsException. For example, AES/CBC/128 needs 16 + 16 = 32 bytes and
		// AES/ECB/256 needs 0 + 32.
		_modeIsEncrypt = isEncrypt;

		// Both sizes are final, so the buffer is allocated on the first init and reused on every
		// later one, which overwrites the old IV and key in place.
		if (_IV_And_key == null || _keyLengthBytes + _ivLength > _IV_And_key.length)
		{
			_IV_And_key = new byte[_keyLengthBytes + _ivLength];
		}
		
		System.arraycopy(t_IV_And_key, 0, _IV_And_key, 0, _ivLength + _keyLengthBytes);
	}
	
	/**
	 * IV must not be null, even when its length is 0, because arraycopy rejects a null source. The
	 * IV is copied first and the key follows at offset _ivLength.
	 */
	public void init(boolean isEncrypt, byte[] key, byte[] IV)
	{
		assert backs == hw.zseries;		
		assert IV.length == _ivLength;
		assert key.length == _keyLengthBytes;
		_modeIsEncrypt = isEncrypt;

		if (_IV_And_key == null || _keyLengthBytes + _ivLength > _IV_And_key.length)
		{
			_IV_And_key = new byte[ _keyLengthBytes + _ivLength];
		}
		
		System.arraycopy(IV, 0, _IV_And_key, 0, _ivLength);
		System.arraycopy(key, 0, _IV_And_key, _ivLength, _keyLengthBytes);  
	}

	public void init(boolean isEncrypt, byte[] key, byte[] IV, int cfbSize)
	{
		assert backs == hw.zseries;		
		assert IV.length == _ivLength;
		assert key.length == _keyLengthBytes;
		_modeIsEncrypt = isEncrypt;

		if (_IV_And_key == null || _keyLengthBytes + _ivLength > _IV_And_key.length)
		{
			_IV_And_key = new byte[ _keyLengthBytes + _ivLength];
		}
		
		if (null==IV) {
			// no IV given: use an all-zero IV
			Arrays.fill(_IV_And_key, 0, _ivLength, (byte)0);
		}
		else
		{
			System.arraycopy(IV, 0, _IV_And_key, 0, _ivLength);
		}
		System.arraycopy(key, 0, _IV_And_key, _ivLength, _keyLengthBytes);
		// Only the low 8 bits of cfbSize are kept, and z_cipher later places them in the top byte
		// of the function code.
		_cfbSize = (byte) cfbSize;
	}

	/**
	 * Read once when the class initializes; any case of "true" turns off every hardware path
	 * through isSupportedByHardware.
	 */
	private static final boolean disableHardwareAcceleration = System.getProperty("com.ibm.jit.crypto.nohardwarecrypt", "false").equalsIgnoreCase("true");
	private
	enum hw
		{zseries,pseries,xseries}
	/**
	 * Stays null until the static block runs, after knownParms has been built; no code that runs
	 * before then reads it.
	 */
	static private hw backs;
	
	private final String _modeName;
	private final String _algorithmName;
	
	/**
	 * In bits, as callers pass it to getCrypto and as getKeySize returns it.
	 */
	private final int _keyLengthBits;

	/*
	 *  Hardware function code of the algorithm.
	 */
	private final byte  _mode;
	private final int _keyLengthBytes;
	/**
	 * Zero for ECB and CTR, so for those modes _IV_And_key holds the key alone.
	 */
	private final int _ivLength;

	/**
	 * Always equal to _ivLength; copy relies on this when it passes _keyOffset as the IV length.
	 */
	private final int _keyOffset;  // The point where the key starts in _IV_And_key.
	/**
	 * In bytes: 8 for DES and DESede, 16 for AES.
	 */
	private final int _blockSize;

	
	
	/**
	 * Tells if we have hardware support that is active for a given algorithm and mode
	 */
	static public boolean isSupportedByHardware(String algorithmToCheck, String modeToCheck) {
		// The support bitmaps are allocated only on z and are null elsewhere, so this check must
		// come before any bitmap access.
		if (backs != hw.zseries || disableHardwareAcceleration) {
			return false;
		}
		
		int optionalCFBsize=-1;
		// A suffix gives the CFB segment size in bits: "CFB64" becomes 64, while a plain "CFB"
		// skips this block. A non-numeric suffix makes parseInt throw NumberFormatException, and
		// "CFB12" gives 12 % 8 = 4, so it returns false.
		if (modeToCheck.length()>3 && modeToCheck.startsWith("CFB")) {
			optionalCFBsize = Integer.parseInt(modeToCheck.substring(3)); 
			if (0!=(optionalCFBsize%8)) {
				// CFB size must be a whole number of bytes.
				return false;
			}			
			modeToCheck = "CFB";
		}
		JITFullHardwareCrypt aHardMode = null;
		// Key length is not part of this query, so the backward scan stops at the last entry for
		// the pair. That is the 256-bit entry for AES and the 192-bit entry for DESede, and only
		// its function code is tested.
		for(int i = knownParms.length - 1 ; i >= 0 ; i--) {
			aHardMode=knownParms[i];
			if (aHardMode._algorithmName.equals(algorithmToCheck) && aHardMode._modeName.equals(modeToCheck)) {
				break; // found right one
			}
			aHardMode = null;
		}
		
		if (aHardMode==null) {
			return false;
		}
		byte supported[] = null;
		switch (modeToCheck) {
		case "GCM":
		case "ECB":
			supported = supportedECB ;
			break;
		case "CBC":
			supported =  supportedCBC ;
			break;
		case "OFB":
			supported = supportedOFB ;
			break;
		case "CFB":
			// The segment must fit in one block. For DES, "CFB64" gives 64/8 = 8, which is not
			// above 8, so it passes; "CFB128" gives 16 > 8 and returns false.
			if (optionalCFBsize>0 && (optionalCFBsize/8)>aHardMode._blockSize) {
				return false;
			}						
			supported = supportedCFB ;
			break;
		case "CTR":
			supported = supportedCTR ;
			break;
		default:
			assert false;
		}
		// the hardware reports supported function codes as a big-endian bit map
		if (0!=(supported[aHardMode._mode/8] & (byte) (1 << (7 - (aHardMode._mode%8))))) {
			// Reached when the bit for the function code is set. For AES-256, code 0x14 = 20, so
			// the test reads byte 20/8 = 2 with mask 1 << (7 - 4) = 0x08.
			return true;
		}
		return false;
	}
	
	public int getBlockSize() {
		return _blockSize;
	}

	/**
	 * Returns the current IV.
	 */
	public byte[] getIV() {
		// Returns null for modes without an IV. Otherwise it returns a new array, so changes made
		// by the caller do not reach the stored IV. Calling this before init leaves _IV_And_key
		// null, and the copy then throws.
		if(_ivLength==0) {
			return null;
		}
		byte[] result = new byte[_ivLength];
		System.arraycopy(_IV_And_key,0,result,0,_ivLength);
		return result;
	}
	
	public int getIVSize() {
		return _ivLength;
	}
	
	/**
	 * Bits, not bytes.
	 */
	public int getKeySize() {
		return this._keyLengthBits;
	}

	@CallerSensitive
	public static JITFullHardwareCrypt getCrypto (String algorithmToCheck, String modeToCheck, int keyLength) 
	{
		// Only classes loaded by the bootstrap loader (null) or the extension loader get past this
		// check.
		ClassLoader cl = Reflection.getCallerClass().getClassLoader();
		if (null!=cl && cl!=VM.getVMLangAccess().getExtClassLoader() ) {
			throw new SecurityException(JITFullHardwareCrypt.class.getName());
		}
		// Unlike isSupportedByHardware, this match includes the key length. Each caller gets its
		// own instance, so direction, buffer and CFB size are never shared with the table entry.
		for (int i = 0; i < knownParms.length; i++) {
			JITFullHardwareCrypt next = knownParms[i];
			if (next._keyLengthBits == keyLength && next._algorithmName.equals(algorithmToCheck) && next._modeName.equals(modeToCheck)) {
				return copy(next); // found right one
			}
		}
		// Also the effective result off z, because copy returns null there.
		return null;
		
	}
	
	/**
	 *  Not meant to be used.
	 */
	private JITFullHardwareCrypt() {
		// The final fields must still be assigned for this constructor to compile.
		assert false;
		_modeName = "";
		_algorithmName = "";
		_mode = 0;
		_keyLengthBytes = 0;
		_ivLength = 0;
		_keyOffset = 0;
		_blockSize = 0;
		_keyLengthBits = 0; 
		_IV_And_key = null;
	}
	
	/**
	 * _IV_And_key is left null until an init call. The key length converts to bytes by division,
	 * for example 192 gives 24.
	 */
	private JITFullHardwareCrypt(String algorithmName, String modeName, int keyLength, int blockSize, byte hardwareMode, int ivLength) {
		_algorithmName = algorithmName;
		_modeName = modeName;
		_keyLengthBits = keyLength;
		_blockSize = blockSize;
		_mode = hardwareMode;
		_keyOffset = ivLength; 
		_ivLength = ivLength;
		_keyLengthBytes = keyLength/8;
	}
	
	/**
	 * Returns null on any backend other than z, so getCrypto yields no instance there.
	 */
	private static JITFullHardwareCrypt copy (JITFullHardwareCrypt copyMeCrypt) {
		if (backs == hw.zseries) {
			return new JITFullHardwareCrypt(copyMeCrypt._algorithmName, copyMeCrypt._modeName, copyMeCrypt._keyLengthBits,
					copyMeCrypt._blockSize, copyMeCrypt._mode, copyMeCrypt._keyOffset);
		} 
		return null;
	}
	/**
	 * Known algorithm/mode/key length combinations with their hardware function codes.
	 */
	private static JITFullHardwareCrypt knownParms[] = {  
		/*
		 * ECB
		 */
		new JITFullHardwareCrypt( "DES", "ECB", 64, 8, (byte)(0x1), 0 )
		, new JITFullHardwareCrypt( "DESede", "ECB", 128, 8, (byte)(0x2),0 )
		, new JITFullHardwareCrypt( "DESede", "ECB", 192, 8, (byte)(0x3),0 )
		, new JITFullHardwareCrypt( "AES", "ECB", 128, 16, (byte)((0x1 <<4)+ 0x2),0 )
		, new JITFullHardwareCrypt( "AES", "ECB", 192, 16, (byte)((0x1 <<4)+ 0x3),0 )
		, new JITFullHardwareCrypt( "AES", "ECB", 256, 16, (byte)((0x1 <<4)+ 0x4),0 )
		
		/*
		 * CBC
		 */
		, new JITFullHardwareCrypt( "DES", "CBC", 64, 8,  (byte)(0x1), 8 )
		, new JITFullHardwareCrypt( "DESede", "CBC", 128, 8,  (byte)(0x2),8 )
		, new JITFullHardwareCrypt( "DESede", "CBC", 192, 8,  (byte)(0x3),8 )
		, new JITFullHardwareCrypt( "AES", "CBC", 128, 16,  (byte)((0x1 <<4)+ 0x2),16 )
		, new JITFullHardwareCrypt( "AES", "CBC", 192, 16,  (byte)((0x1 <<4)+ 0x3),16 )
		, new JITFullHardwareCrypt( "AES", "CBC", 256, 16,  (byte)((0x1 <<4)+ 0x4),16 )
		
		/*
		 * CFB
		 */
		, new JITFullHardwareCrypt( "DES", "CFB", 64, 8 , (byte)(0x1), 8 )
		, new JITFullHardwareCrypt( "DESede", "CFB", 128, 8, (byte) 0x2, 8 )
		, new JITFullHardwareCrypt( "DESede", "CFB", 192, 8 , (byte)0x3,8)
		, new JITFullHardwareCrypt( "AES", "CFB", 128, 16 , (byte)((0x1 <<4)+ 0x2), 16 )
		, new JITFullHardwareCrypt( "AES", "CFB", 192, 16 , (byte)((0x1 <<4)+ 0x3),16)
		, new JITFullHardwareCrypt( "AES", "CFB", 256, 16 , (byte)((0x1 <<4)+ 0x4),16)
		
		/*
		 * CTR: the counter is passed separately to cipher()
		 */
		, new JITFullHardwareCrypt( "DES", "CTR", 64, 8, (byte)(0x1),0 )
		, new JITFullHardwareCrypt( "DESede", "CTR", 128, 8, (byte)(0x2),0 )
		, new JITFullHardwareCrypt( "DESede", "CTR", 192, 8, (byte)(0x3),0 )
		, new JITFullHardwareCrypt( "AES", "CTR", 128, 16, (byte)((0x1 <<4)+ 0x2),0 )
		, new JITFullHardwareCrypt( "AES", "CTR", 192, 16, (byte)((0x1 <<4)+ 0x3),0 )
		, new JITFullHardwareCrypt( "AES", "CTR", 256, 16, (byte)((0x1 <<4)+ 0x4),0 )
		
		/*
		 * OFB
		 */
		, new JITFullHardwareCrypt( "DES", "OFB", 64, 8 , (byte)(0x1), 8 )
		, new JITFullHardwareCrypt( "DESede", "OFB", 128, 8, (byte)(0x2),8 )
		, new JITFullHardwareCrypt( "DESede", "OFB", 192, 8, (byte)(0x3), 8 )
		, new JITFullHardwareCrypt( "AES", "OFB", 128, 16, (byte)((0x1 <<4)+ 0x2),16 )
		, new JITFullHardwareCrypt( "AES", "OFB", 192, 16, (byte)((0x1 <<4)+ 0x3),16 )
		, new JITFullHardwareCrypt( "AES", "OFB", 256, 16, (byte)((0x1 <<4)+ 0x4),16 )
		
		};

	/**
	 * Read processor type and, on z, query which function codes the hardware supports.
	 */
		static {
	
			// s390 or s390x selects z, x86 or amd64 selects xseries, and any other value falls to
			// pseries.
			String type = System.getProperty("os.arch");
			if (type.equals("s390x")
					|| type.equals("s390")) {
				 backs = hw.zseries;
					// 16 bytes give 128 bits, one per function code. The arrays must exist before
					// the natives below write into them.
					supportedECB = new byte[16];
					supportedCBC = new byte[16];
					supportedOFB = new byte[16];
					supportedCFB = new byte[16];
					supportedCTR = new byte[16];
					
					z_km_supported(JITFullHardwareCrypt.supportedECB);
					z_kmc_supported(JITFullHardwareCrypt.supportedCBC);
					z_kmo_supported(JITFullHardwareCrypt.supportedOFB);
					z_kmf_supported(JITFullHardwareCrypt.supportedCFB);
					z_kmctr_supported(JITFullHardwareCrypt.supportedCTR);
					
				}
			else if (type.equals("x86")
					|| type.equals("amd64")) {
				// No bitmaps are allocated here, so the backend check in isSupportedByHardware is
				// what prevents null access.
				backs = hw.xseries;
				}
			else {
				backs = hw.pseries;
			}
		}

		private
		void z_cipher(byte[] startInPtr, int startTextLen, int startOutPtr,
				byte[] startOutPtrPtr, int cryptLen_scratchStart,
				byte[] IV_for_kmctr, int IV_for_kmctr_size) {
			// Decrypt function codes have the high bit set. AES-128 encrypts with 0x12 and
			// decrypts with 0x12 + 0x80 = 0x92.
			int functionCode = _mode;
			if (!_modeIsEncrypt) { // decrypt function codes have the high bit set
				functionCode += 0x80;
			}
			switch(_modeName)
			{
			case "GCM": 
				assert false;
				// falls through
			case "ECB":
				z_km(startInPtr,startTextLen, startOutPtr, startOutPtrPtr, cryptLen_scratchStart,_IV_And_key,functionCode);
				break;
			case "CBC":
				z_kmc(startInPtr,startTextLen, startOutPtr, startOutPtrPtr, cryptLen_scratchStart,_IV_And_key,functionCode);
				break;
			case "OFB":
				z_kmo(startInPtr,startTextLen, startOutPtr, startOutPtrPtr, cryptLen_scratchStart,_IV_And_key,functionCode);
				break;
			case "CFB":
				// Puts the segment size in the top byte. For AES-128 CFB8 decrypt, 0x92 | (8 <<
				// 24) gives 0x08000092.
				functionCode |= _cfbSize<<24;
				z_kmf(startInPtr,startTextLen, startOutPtr, startOutPtrPtr, cryptLen_scratchStart,_IV_And_key,functionCode);
				break;
			case "CTR":
				// Unlike the other modes, CTR passes the counter on its own, and _IV_And_key
				// contributes only the key.
				z_kmctr(startInPtr,startTextLen, startOutPtr, startOutPtrPtr, cryptLen_scratchStart,IV_for_kmctr, IV_for_kmctr_size,_IV_And_key,functionCode);
				break;
			default:
				assert false;
			}			
		}
		
		/*
		 * Wrappers around the native cipher calls.
		 */
		private static 
		void z_km(byte[] startInPtr,int startTextLen,int startOutPtr,byte[] startOutPtrPtr,
				int cryptLen_scratchStart, byte[] _IV_and_key, int _mode_understood_by_hardware ) {
			// Forwards every argument unchanged to its native. z_kmc, z_kmo, z_kmf and z_kmctr do
			// the same, and the last adds the counter and its size.
			z_km_native(startInPtr,startTextLen, startOutPtr, startOutPtrPtr, cryptLen_scratchStart, _IV_and_key, _mode_understood_by_hardware);
		}
		private native static void z_km_native(byte[] startInPtr,int startTextLen,int startOutPtr,byte[] startOutPtrPtr, int cryptLen_scratchStart, byte[] _IV_and_key, int _mode_understood_by_hardware);
		
		private static
		void z_kmc(byte[] startInPtr,int startTextLen,int startOutPtr,byte[] startOutPtrPtr,
		int cryptLen_scratchStart, byte[] _IV_and_key, int _mode_understood_by_hardware) {
			z_kmc_native(startInPtr, startTextLen, startOutPtr, startOutPtrPtr, cryptLen_scratchStart, _IV_and_key, _mode_understood_by_hardware);
		}
		private native static void z_kmc_native(byte[] startInPtr,int startTextLen,int startOutPtr,byte[] startOutPtrPtr,
		int cryptLen_scratchStart, byte[] _IV_and_key, int _mode_understood_by_hardware);
		
		private static
		void z_kmo(byte[] startInPtr,int startTextLen,int startOutPtr,byte[] startOutPtrPtr,
		int cryptLen_scratchStart, byte[] _IV_and_key, int _mode_understood_by_hardware) {
			z_kmo_native(startInPtr, startTextLen, startOutPtr, startOutPtrPtr, cryptLen_scratchStart, _IV_and_key, _mode_understood_by_hardware);
		}
		private native static void z_kmo_native(byte[] startInPtr,int startTextLen,int startOutPtr,byte[] startOutPtrPtr,
		int cryptLen_scratchStart, byte[] _IV_and_key, int _mode_understood_by_hardware);
		
		private static
		void z_kmf(byte[] startInPtr,int startTextLen,int startOutPtr,byte[] startOutPtrPtr,
		int cryptLen_scratchStart, byte[] _IV_and_key, int _mode_understood_by_hardware) {
			z_kmf_native(startInPtr, startTextLen, startOutPtr, startOutPtrPtr, cryptLen_scratchStart, _IV_and_key, _mode_understood_by_hardware);
		}
		private native static void z_kmf_native(byte[] startInPtr,int startTextLen,int startOutPtr,byte[] startOutPtrPtr,
		int cryptLen_scratchStart, byte[] _IV_and_key, int _mode_understood_by_hardware);
		
		private static
		void z_kmctr(byte[] startInPtr,int startTextLen,int startOutPtr,byte[] startOutPtrPtr,
		int cryptLen_scratchStart, byte[] IV_for_kmctr, int IV_for_kmctr_size, byte[] _IV_and_key, int _mode_understood_by_hardware) {
			z_kmctr_native(startInPtr, startTextLen, startOutPtr, startOutPtrPtr, cryptLen_scratchStart, IV_for_kmctr, IV_for_kmctr_size, _IV_and_key, _mode_understood_by_hardware);
		}
		private native static void z_kmctr_native(byte[] startInPtr,int startTextLen,int startOutPtr,byte[] startOutPtrPtr,
		int cryptLen_scratchStart, byte[] IV_for_kmctr, int IV_for_kmctr_size, byte[] _IV_and_key, int _mode_understood_by_hardware);
		/**
		 * Each of these fills the given array as a support bitmap; they are called only from the
		 * static block on z.
		 */
		private native static void z_km_supported (byte[] supported);
		private native static void z_kmc_supported (byte[] supported);
		private native static void z_kmo_supported (byte[] supported);
		private native static void z_kmf_supported (byte[] supported);
		private native static void z_kmctr_supported (byte[] supported);

		/**
		 * None of these carry an initializer, so the arrays assigned by the earlier static block
		 * are not reset when this declaration is reached.
		 */
		private static byte[] supportedECB;
		private static byte[] supportedCBC;
		private static byte[] supportedOFB;
		private static byte[] supportedCFB;
		private static byte[] supportedCTR;

}
