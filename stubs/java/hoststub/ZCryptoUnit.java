/*
 * Stand-in for the z CPU's crypto unit (its KM, KMC, KMF, KMO and KMCTR instructions), which the
 * natives of com.ibm.jit.crypto.JITFullHardwareCrypt drive. The stand-in native library
 * (stubs/native/vmstubs.c) binds each native to a method here; the cipher work itself is done by
 * the JDK's javax.crypto.
 */
package hoststub;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class ZCryptoUnit {

	/**
	 * The function codes the unit offers, in every mode: the query (0), DES (1), DESede with a
	 * 16- and a 24-byte key (2, 3), AES-128, -192 and -256 (18, 19, 20).
	 */
	private static final int[] offered = {0, 1, 2, 3, 18, 19, 20};

	private static final int decryptBit = 0x80;

	/** Fills the 16-byte map: bit n, counted from the left of byte 0, is set when code n is offered. */
	static void query(byte[] supported) {
		for (int code : offered) {
			supported[code / 8] |= (byte)(0x80 >>> (code % 8));
		}
	}

	/**
	 * Runs one cipher instruction over input[inputOffset, inputOffset + length), written to output
	 * from outputOffset. The parameter block holds the chaining value (a block, for CBC, CFB and
	 * OFB) and then the key; the new chaining value is written back into it. The low seven bits of
	 * function pick algorithm and key length, bit 0x80 asks for decryption, and for CFB bits 24 to
	 * 31 hold the segment length in bytes, 0 for a whole block. CTR takes one counter block per
	 * data block from counters, of which countersSize bytes are given.
	 */
	static void cipher(String mode, byte[] input, int length, int outputOffset, byte[] output, int inputOffset,
			byte[] counters, int countersSize, byte[] parameters, int function) {
		final int code = function & 0x7f;
		final int blockSize = code < 18 ? 8 : 16;
		final int keyLength = code < 18 ? 8 * code : 16 + 8 * (code - 18);
		// Code 0 throws in this stub; on the CPU, function code 0 of these instructions is the
		// query, which here only query serves.
		if (code == 0 || Arrays.binarySearch(offered, code) < 0) {
			throw new IllegalArgumentException("function code " + function);
		}
		final String algorithm = code == 1 ? "DES" : code < 18 ? "DESede" : "AES";
		final int ivLength = ("ECB".equals(mode) || "CTR".equals(mode)) ? 0 : blockSize;
		byte[] key = Arrays.copyOfRange(parameters, ivLength, ivLength + keyLength);
		if (code == 2) {
			// two-key DESede: K1, K2, K1
			key = Arrays.copyOf(key, 24);
			System.arraycopy(key, 0, key, 16, 8);
		}
		final SecretKeySpec keySpec = new SecretKeySpec(key, algorithm);
		final int opmode = (function & decryptBit) != 0 ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE;
		final byte[] in = Arrays.copyOfRange(input, inputOffset, inputOffset + length);
		try {
			if ("ECB".equals(mode)) {
				cipher(algorithm + "/ECB/NoPadding", opmode, keySpec, null, in, output, outputOffset);
			} else if ("CTR".equals(mode)) {
				if (countersSize < length) {
					throw new IllegalArgumentException("counters for " + countersSize + " bytes, data " + length);
				}
				byte[] keystream = new byte[length];
				cipher(algorithm + "/ECB/NoPadding", Cipher.ENCRYPT_MODE, keySpec, null, Arrays.copyOf(counters, length), keystream, 0);
				for (int i = 0; i < length; i++) {
					output[outputOffset + i] = (byte)(in[i] ^ keystream[i]);
				}
			} else {
				int segment = (function >>> 24) & 0xff;
				if ("CFB".equals(mode) && segment == 0) {
					segment = blockSize;
				}
				final String transformation = algorithm + "/" + ("CFB".equals(mode) ? "CFB" + 8 * segment : mode) + "/NoPadding";
				final byte[] iv = Arrays.copyOf(parameters, blockSize);
				final byte[] out = new byte[length];
				cipher(transformation, opmode, keySpec, new IvParameterSpec(iv), in, out, 0);
				System.arraycopy(out, 0, output, outputOffset, length);
				// The next chaining value: the last block of the ciphertext stream after the IV
				// for CBC and CFB, the last keystream block for OFB.
				final byte[] stream = new byte[blockSize + length];
				System.arraycopy(iv, 0, stream, 0, blockSize);
				if ("OFB".equals(mode)) {
					for (int i = 0; i < length; i++) {
						stream[blockSize + i] = (byte)(in[i] ^ out[i]);
					}
				} else {
					System.arraycopy(opmode == Cipher.DECRYPT_MODE ? in : out, 0, stream, blockSize, length);
				}
				System.arraycopy(stream, length, parameters, 0, blockSize);
			}
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static void cipher(String transformation, int opmode, SecretKeySpec key, IvParameterSpec iv,
			byte[] in, byte[] output, int outputOffset) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(transformation);
		cipher.init(opmode, key, iv);
		cipher.doFinal(in, 0, in.length, output, outputOffset);
	}
}
