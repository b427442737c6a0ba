/*
 * Exercises JITFullHardwareCrypt as it behaves when os.arch is s390x. It covers round trips in
 * every mode for AES, DESede and DES, a fixed CBC vector with its chaining value, split calls
 * matching a single call, two-key DESede, mode-name parsing, and getCrypto's key-size and caller
 * checks. The helpers crypto, key and cipher build an initialised object, a repeatable key, and a
 * call that supplies CTR's counters, so each test states only its inputs.
 */
package cryptotest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.jit.crypto.JITFullHardwareCrypt;

import java.util.Arrays;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

import example.Example;

/** JITFullHardwareCrypt on the z crypto unit stand-in: runs in a JVM started with -Dos.arch=s390x. */
public class FullHardwareCryptZTest {

	private static final HexFormat hex = HexFormat.of();
	/**
	 * 48 bytes is three AES blocks or six DES blocks, so every mode gets whole blocks.
	 */
	private static final byte[] plain = "forty-eight bytes of plaintext, three AES blocks".getBytes();

	/** A crypto for algorithm and mode, set up with a key (and IV) to encrypt or decrypt. */
	private static JITFullHardwareCrypt crypto(String algorithm, String mode, int keyBits, byte[] key, boolean encrypt) {
		JITFullHardwareCrypt crypto = Example.fullCrypt(algorithm, mode, keyBits);
		// The IV is filled with 0x3c and sized by the mode; where getIVSize is 0 it is empty and
		// the key-only init is used.
		byte[] iv = new byte[crypto.getIVSize()];
		Arrays.fill(iv, (byte)0x3c);
		if (mode.equals("CFB")) {
			// A 4-byte segment, by the same reading as Example's 1-byte CFB8 call.
			crypto.init(encrypt, key, iv, 4);
		} else if (iv.length > 0) {
			crypto.init(encrypt, key, iv);
		} else {
			crypto.init(encrypt, key);
		}
		return crypto;
	}

	private static byte[] key(int keyBits) {
		byte[] key = new byte[keyBits / 8];
		for (int i = 0; i < key.length; i++) {
			// Each byte is 0x51 * i + 3 cut to 8 bits: 03, 54, a5, f6, then 0x147 becomes 47 at i
			// = 4.
			key[i] = (byte)(0x51 * i + 3);
		}
		return key;
	}

	/** Ciphers input[from, from + length) into output at the same offset; CTR counts blocks from 0. */
	private static void cipher(JITFullHardwareCrypt crypto, String mode, byte[] input, int from, int length, byte[] output) {
		if (mode.equals("CTR")) {
			int blockSize = crypto.getBlockSize();
			byte[] counters = new byte[length];
			// length must be a multiple of blockSize. Each counter block is zero except its last
			// byte, which holds the block's index from the start of the whole message. With from =
			// 16, length = 32 and a 16-byte block, counters[15] = 1 and counters[31] = 2, so a
			// split call continues the count of a single call.
			for (int i = 0; i < length; i += blockSize) {
				counters[i + blockSize - 1] = (byte)((from + i) / blockSize);
			}
			crypto.cipher(input, length, from, output, from, counters, counters.length);
		} else {
			crypto.cipher(input, length, from, output, from);
		}
	}

	@Test
	public void eachModeEncryptsAndDecryptsBack() {
		for (String algorithm : new String[] {"AES", "DESede", "DES"}) {
			// DES takes a 64-bit key; AES and DESede both take 192 bits here.
			int keyBits = algorithm.equals("DES") ? 64 : 192;
			for (String mode : new String[] {"ECB", "CBC", "CFB", "OFB", "CTR"}) {
				byte[] encrypted = new byte[48];
				byte[] decrypted = new byte[48];
				cipher(crypto(algorithm, mode, keyBits, key(keyBits), true), mode, plain, 0, 48, encrypted);
				cipher(crypto(algorithm, mode, keyBits, key(keyBits), false), mode, encrypted, 0, 48, decrypted);
				assertFalse(Arrays.equals(plain, encrypted), algorithm + " " + mode);
				assertArrayEquals(plain, decrypted, algorithm + " " + mode);
			}
		}
	}

	@Test
	public void nistCbcAes128VectorAndItsChainingValue() {
		JITFullHardwareCrypt crypto = Example.fullCrypt("AES", "CBC", 128);
		crypto.init(true, hex.parseHex("2b7e151628aed2a6abf7158809cf4f3c"), hex.parseHex("000102030405060708090a0b0c0d0e0f"));
		byte[] encrypted = new byte[16];
		crypto.cipher(hex.parseHex("6bc1bee22e409f96e93d7e117393172a"), 16, 0, encrypted, 0);
		assertArrayEquals(hex.parseHex("7649abac8119b246cee98e9b12e9197d"), encrypted);
		// After one CBC block the chaining value equals that ciphertext block.
		assertArrayEquals(encrypted, crypto.getIV());
		// the two-argument init takes the IV, then the key, in one buffer
		JITFullHardwareCrypt combined = Example.fullCrypt("AES", "CBC", 128);
		combined.init(true, hex.parseHex("000102030405060708090a0b0c0d0e0f" + "2b7e151628aed2a6abf7158809cf4f3c"));
		combined.cipher(hex.parseHex("6bc1bee22e409f96e93d7e117393172a"), 16, 0, encrypted, 0);
		assertArrayEquals(hex.parseHex("7649abac8119b246cee98e9b12e9197d"), encrypted);
	}

	@Test
	public void twoCallsGiveWhatOneCallGives() {
		for (String mode : new String[] {"CBC", "CFB", "OFB", "CTR"}) {
			for (boolean encrypt : new boolean[] {true, false}) {
				byte[] once = new byte[48];
				byte[] twice = new byte[48];
				JITFullHardwareCrypt one = crypto("AES", mode, 128, key(128), encrypt);
				JITFullHardwareCrypt two = crypto("AES", mode, 128, key(128), encrypt);
				// one ciphers 48 bytes at once, while two ciphers the first block and then the
				// other two from offset 16. Outputs and final chaining values must both match.
				cipher(one, mode, plain, 0, 48, once);
				cipher(two, mode, plain, 0, 16, twice);
				cipher(two, mode, plain, 16, 32, twice);
				assertArrayEquals(once, twice, mode);
				assertArrayEquals(one.getIV(), two.getIV(), mode);
			}
		}
	}

	@Test
	public void twoKeyDESedeIsK1K2K1() {
		byte[] key = key(128);
		// copyOf pads the 16-byte key to 24 with zeros, then the first 8 bytes are copied into
		// bytes 16 to 23, giving K1 K2 K1.
		byte[] threeKeys = Arrays.copyOf(key, 24);
		System.arraycopy(key, 0, threeKeys, 16, 8);
		byte[] twoKeyResult = new byte[48];
		byte[] threeKeyResult = new byte[48];
		cipher(crypto("DESede", "CBC", 128, key, true), "CBC", plain, 0, 48, twoKeyResult);
		cipher(crypto("DESede", "CBC", 192, threeKeys, true), "CBC", plain, 0, 48, threeKeyResult);
		assertArrayEquals(threeKeyResult, twoKeyResult);
	}

	@Test
	public void isSupportedByHardwareParsesModes() {
		assertTrue(JITFullHardwareCrypt.isSupportedByHardware("AES", "ECB"));
		assertTrue(JITFullHardwareCrypt.isSupportedByHardware("DES", "CFB64"));
		assertTrue(JITFullHardwareCrypt.isSupportedByHardware("AES", "CFB128"));
		assertTrue(JITFullHardwareCrypt.isSupportedByHardware("DESede", "CFB8"));
		assertFalse(JITFullHardwareCrypt.isSupportedByHardware("DES", "CFB128"));
		assertFalse(JITFullHardwareCrypt.isSupportedByHardware("AES", "CFB12"));
		assertFalse(JITFullHardwareCrypt.isSupportedByHardware("AES", "XTS"));
		assertFalse(JITFullHardwareCrypt.isSupportedByHardware("Blowfish", "CBC"));
	}

	@Test
	public void getCryptoNeedsTheExactKeyLengthAndATrustedCaller() {
		JITFullHardwareCrypt crypto = Example.fullCrypt("AES", "OFB", 192);
		assertEquals(192, crypto.getKeySize());
		assertEquals(16, crypto.getBlockSize());
		assertEquals(16, crypto.getIVSize());
		// DES in CTR mode reports an IV size of 0, since CTR's counters are passed to cipher
		// instead.
		assertEquals(0, Example.fullCrypt("DES", "CTR", 64).getIVSize());
		assertNull(Example.fullCrypt("AES", "OFB", 100));
		assertNull(Example.fullCrypt("AES", "GCM", 128));
		// A direct call from this class is refused, while the same request through Example
		// succeeds.
		assertThrows(SecurityException.class, () -> JITFullHardwareCrypt.getCrypto("AES", "OFB", 192));
	}
}
