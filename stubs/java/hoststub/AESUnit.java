/*
 * Stand-in for the CPU's AES unit, which the natives of com.ibm.jit.crypto.JITAESCryptInHardware
 * drive. The stand-in native library (stubs/native/vmstubs.c) binds each native to a method here;
 * the AES work itself is done by the JDK's javax.crypto.
 */
package hoststub;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class AESUnit {

	/** The AES S-box, built from the multiplicative inverse in GF(2^8) and the affine map. */
	private static final int[] sbox = new int[256];

	static {
		int p = 1, q = 1;
		do {
			// p runs through the powers of 3, q through those of its inverse.
			p = (p ^ (p << 1) ^ ((p & 0x80) != 0 ? 0x1b : 0)) & 0xff;
			q ^= q << 1;
			q ^= q << 2;
			q ^= q << 4;
			q = (q ^ ((q & 0x80) != 0 ? 0x09 : 0)) & 0xff;
			int x = q ^ (q << 1) ^ (q << 2) ^ (q << 3) ^ (q << 4);
			sbox[p] = (x ^ (x >> 8) ^ 0x63) & 0xff;
		} while (p != 1);
		sbox[0] = 0x63;
	}

	/** The unit is present. */
	static boolean isPresent() {
		// Fixed true in this stub, whatever the host CPU has; the real unit's presence depends on
		// the CPU.
		return true;
	}

	/** Number of 32-bit words of a key of keyBits bits, or 0 for a length that AES does not have. */
	private static int keyWords(int keyBits) {
		return (keyBits == 128 || keyBits == 192 || keyBits == 256) ? keyBits / 32 : 0;
	}

	/**
	 * Writes the FIPS-197 key schedule of the keyBits-bit key into expanded: 4 * (rounds + 1)
	 * words, the key itself first. False for a key length that AES does not have, a key shorter
	 * than keyBits or an output array too short.
	 */
	static boolean expandKey(byte[] key, int[] expanded, int keyBits) {
		final int nk = keyWords(keyBits);
		if (nk == 0 || key.length < 4 * nk || expanded.length < 4 * (nk + 7)) {
			return false;
		}
		for (int i = 0; i < nk; i++) {
			expanded[i] = ((key[4 * i] & 0xff) << 24) | ((key[4 * i + 1] & 0xff) << 16) | ((key[4 * i + 2] & 0xff) << 8) | (key[4 * i + 3] & 0xff);
		}
		int rcon = 1;
		for (int i = nk; i < 4 * (nk + 7); i++) {
			int word = expanded[i - 1];
			if (i % nk == 0) {
				word = subWord(Integer.rotateLeft(word, 8)) ^ (rcon << 24);
				rcon = (rcon << 1) ^ ((rcon & 0x80) != 0 ? 0x11b : 0);
			} else if (nk > 6 && i % nk == 4) {
				word = subWord(word);
			}
			expanded[i] = expanded[i - nk] ^ word;
		}
		return true;
	}

	private static int subWord(int word) {
		return (sbox[word >>> 24] << 24) | (sbox[(word >>> 16) & 0xff] << 16) | (sbox[(word >>> 8) & 0xff] << 8) | sbox[word & 0xff];
	}

	/**
	 * AES in ECB over the whole 16-byte blocks of input[inputOffset, inputOffset + inputLength),
	 * written to result from resultOffset, with the key that leads the expanded key. False where
	 * the arguments cannot be served: a key length that AES does not have, an expanded key too
	 * short, a length that is not whole blocks, or a range outside its array.
	 */
	static boolean crypt(byte[] input, int inputOffset, int inputLength, byte[] result, int resultOffset, int[] expanded, int keyBits, boolean encrypt) {
		final int nk = keyWords(keyBits);
		if (nk == 0 || expanded.length < 4 * (nk + 7) || inputLength % 16 != 0) {
			return false;
		}
		byte[] key = new byte[4 * nk];
		for (int i = 0; i < key.length; i++) {
			key[i] = (byte)(expanded[i / 4] >>> (24 - 8 * (i % 4)));
		}
		try {
			Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
			aes.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
			aes.doFinal(input, inputOffset, inputLength, result, resultOffset);
			return true;
		} catch (GeneralSecurityException | IllegalArgumentException | IndexOutOfBoundsException e) {
			return false;
		}
	}
}
