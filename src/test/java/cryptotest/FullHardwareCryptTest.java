package cryptotest;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ibm.jit.crypto.JITFullHardwareCrypt;

import org.junit.jupiter.api.Test;

import example.Example;

/** JITFullHardwareCrypt on a CPU other than z: no support and no crypto. */
public class FullHardwareCryptTest {

	@Test
	public void offZThereIsNoSupportAndNoCrypto() {
		// Meant for a JVM whose os.arch is not s390x; FullHardwareCryptZTest covers s390x.
		assertFalse(JITFullHardwareCrypt.isSupportedByHardware("AES", "CBC"));
		assertNull(Example.fullCrypt("AES", "CBC", 128));
	}
}
