import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ServerClientTest {

	@Test
	public void versionComesBackOverHttp() throws Exception {
		ServerClient client = Phone.boot().client;
		try {
			client.session.supportPhone = "";
			client.useHttp = true;
			assertEquals("Сервер-заглушка платежей 1.0", client.getVersionInfo());
			assertEquals(StubServer.SUPPORT_PHONE, client.session.supportPhone);
		} finally {
			client.useHttp = false;
		}
	}
}
