/*
 * Checks the AES unit as reached through Example.aesUnit. The cases are a round trip with a
 * 256-bit key at shifted offsets, a single known-answer block for a 128-bit key, refusal of a
 * direct getCrypto from this class, and false returns for key sizes, buffer sizes and lengths the
 * unit cannot serve.
 */
package cryptotest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.jit.crypto.JITAESCryptInHardware;

import java.util.Arrays;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

import example.Example;

/** The AES unit, reached as the library's callers on the boot class path reach it. */
public class AESUnitTest {

	private static final HexFormat hex = HexFormat.of();
	private static final byte[] key = hex.parseHex("000102030405060708090a0b0c0d0e0f");

	@Test
	public void encryptsAndDecryptsBlocks() {
		JITAESCryptInHardware aes = Example.aesUnit();
		assertTrue(aes.isAESSupportedByHardware());
		byte[] key256 = new byte[32];
		Arrays.fill(key256, (byte)7);
		// A 256-bit key expands to 15 round keys of 4 words, 60 ints.
		int[] expanded = new int[60];
		assertTrue(aes.expandAESKeyInHardware(key256, expanded, 256));
		byte[] plain = "two blocks of sixteen bytes each".getBytes();
		// The ciphertext goes at offset 8 of a 40-byte buffer, so bytes 8 to 39 hold it; the
		// comparison and the decrypt use that range.
		byte[] encrypted = new byte[40];
		byte[] decrypted = new byte[32];
		assertTrue(aes.doAESInHardware(plain, 0, 32, encrypted, 8, expanded, 256, true));
		assertFalse(Arrays.equals(plain, Arrays.copyOfRange(encrypted, 8, 40)));
		assertTrue(aes.doAESInHardware(encrypted, 8, 32, decrypted, 0, expanded, 256, false));
		assertArrayEquals(plain, decrypted);
	}

	@Test
	public void fips197AppendixC1() {
		JITAESCryptInHardware aes = Example.aesUnit();
		int[] expanded = new int[44];
		byte[] result = new byte[16];
		assertTrue(aes.expandAESKeyInHardware(key, expanded, 128));
		assertTrue(aes.doAESInHardware(hex.parseHex("00112233445566778899aabbccddeeff"), 0, 16, result, 0, expanded, 128, true));
		assertArrayEquals(hex.parseHex("69c4e0d86a7b0430d8cdb78070b4c55a"), result);
	}

	@Test
	public void getCryptoRefusesApplicationLoaderCallers() {
		// Called from this class rather than through Example, so the caller's loader is the one
		// that gets refused.
		assertThrows(SecurityException.class, JITAESCryptInHardware::getCrypto);
	}

	@Test
	public void falseWhereArgumentsCannotBeServed() {
		JITAESCryptInHardware aes = Example.aesUnit();
		int[] expanded = new int[44];
		// Key sizes 100 and 192 are refused, and 43 words is one short of the 44 that a 128-bit
		// key needs; the successful expansion afterwards feeds the later calls.
		assertFalse(aes.expandAESKeyInHardware(key, expanded, 100));
		assertFalse(aes.expandAESKeyInHardware(key, expanded, 192));
		assertFalse(aes.expandAESKeyInHardware(key, new int[43], 128));
		assertTrue(aes.expandAESKeyInHardware(key, expanded, 128));
		byte[] data = new byte[32];
		// In order, these fail because 20 bytes is not whole blocks, offset 16 plus 32 runs past
		// the 32-byte input, a 16-byte output is too small, and key sizes 192 and 64 are refused.
		assertFalse(aes.doAESInHardware(data, 0, 20, new byte[32], 0, expanded, 128, true));
		assertFalse(aes.doAESInHardware(data, 16, 32, new byte[32], 0, expanded, 128, true));
		assertFalse(aes.doAESInHardware(data, 0, 32, new byte[16], 0, expanded, 128, true));
		assertFalse(aes.doAESInHardware(data, 0, 32, new byte[32], 0, expanded, 192, true));
		assertFalse(aes.doAESInHardware(data, 0, 32, new byte[32], 0, expanded, 64, true));
	}
}
