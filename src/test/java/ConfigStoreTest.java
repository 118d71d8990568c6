import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;

import org.junit.Test;

public class ConfigStoreTest {

	private static BigInteger ref(BigNum value) {
		return new BigInteger(value.toByteArray());
	}

	@Test
	public void passwordLocksBothKeysAndOnlyTheRightOneUnlocks() throws Exception {
		ConfigStore config = Phone.boot().config;
		RsaKeyPair pointKey = config.privateKey, pointServer = config.publicKey;
		String point = config.pointCardId, phone = config.pointCardPhone;
		RsaKeyPair own = RsaKeyPair.generateKeyPair();
		RsaKeyPair server = RsaKeyPair.fromPublicBytes(RsaKeyPair.generateKeyPair().toPublicBytes(), 0);
		config.setPointCardData("1002", "22298765432");
		config.setPrivateKey(own);
		config.setPublicKey(server);
		try {
			config.setPassword("2468");

			ConfigStore reopened = ConfigStore.open();
			assertTrue(reopened.hasPasswordHash());
			assertFalse(reopened.checkPassword("1357"));
			assertFalse(reopened.unlock("1357"));
			assertFalse(reopened.hasPrivateKey());
			assertTrue(reopened.unlock("2468"));
			assertEquals(ref(own.modulus), ref(reopened.privateKey.modulus));
			assertEquals(ref(own.exponent), ref(reopened.privateKey.exponent));
			assertEquals(ref(server.modulus), ref(reopened.publicKey.modulus));
		} finally {
			config.setPassword("");
		}
		ConfigStore open = ConfigStore.open();
		assertFalse(open.hasPasswordHash());
		open.restoreKeys2();
		assertEquals(ref(own.modulus), ref(open.privateKey.modulus));
		config.setPointCardData(point, phone);
		config.setPrivateKey(pointKey);
		config.setPublicKey(pointServer);
	}
}
