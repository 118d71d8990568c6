/*
 * Fetches the version over HTTP with useHttp on and checks that the support phone is taken from
 * the reply.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ServerClientTest {

	@Test
	public void versionComesBackOverHttp() throws Exception {
		ServerClient client = Phone.boot().client;
		try {
			// Emptied first so that the check below proves the reply set it.
			client.config.supportPhone = "";
			client.useHttp = true;
			assertEquals("Сервер-заглушка платежей 1.0", client.getVersionInfo());
			assertEquals(StubServer.SUPPORT_PHONE, client.config.supportPhone);
		} finally {
			client.useHttp = false;
		}
	}
}
