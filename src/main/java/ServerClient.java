/*
 * Runs requests against a server, either over an MIDP HttpConnection or over a raw socket carrying
 * a hand-written HTTP/1.0 request, and wraps them as balance, directory update, search, key
 * registration and version queries. sendCrypted encrypts the payload with config.privateKey and
 * decrypts the reply with config.publicKey around sendRequest. The registration calls instead
 * encrypt with a supplied key and call sendRequest directly. sendRequest takes the current host
 * from config and sends headers and body. It reads the status and headers, which may update the
 * support phone and host list, and then a body whose first byte is a result code. It rotates the
 * host on the outcome and maps failures to ConnectionError or ServerException by the stage
 * reached. The in-flight connection is held in one field that closeConnection can close from
 * outside.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.rms.RecordStoreException;

public final class ServerClient {
  public String version;
  public ConfigStore config;
  public StatsModel logger;
  private StreamConnection connection = null;
  /**
   * Counters add up over all requests. bytesRead includes header characters read by readLine plus
   * body bytes.
   */
  public long bytesSent = 0;
  public long bytesRead = 0;

  public boolean useHttp;
  /**The reason that the last failed balance, search or provider list update logged*/
  public String lastMessage;

  public ServerClient(ConfigStore config, StatsModel logger, String version) {
    useHttp = false;
    this.config = config;
    this.logger = logger;
    // A null version becomes "0" because it is sent in a request header.
    this.version = (version != null) ? version : "0";
  }

  /**
   * Closes a request that is still running; close errors are ignored.
   */
  public final void closeConnection() {
    if (connection != null) {
      try {
        connection.close();
      } catch (Exception e) {}
      connection = null;
    }
  }

  /**
   * The bal and dir3 requests send only the point card id as a UTF string.
   */
  private byte[] buildPointRequest() throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bos);
    dos.writeUTF(config.pointCardId);
    dos.close();
    return bos.toByteArray();
  }

  /**
   * Returns the reply decoded as one UTF string. On failure it returns null and puts the reason in
   * lastMessage and the log, using only the message text for AppException.
   */
  public final String getBalance() {
    try {
      byte[] resp = sendCrypted("cp/jrma/bal", buildPointRequest());
      return readUtfString(resp);
    } catch (AppException e) {
      logger.addMessage(lastMessage = ResourceLoader.strings[39] + e.getMessage());
    } catch (Exception e) {
      logger.addMessage(lastMessage = ResourceLoader.strings[39] + e.toString());
      e.printStackTrace();
    }
    return null;
  }

  /**
   * saveDir runs only after loadFromBytes succeeds, so a bad reply leaves the saved directory
   * untouched.
   */
  public final boolean updateDirectory() {
    try {
      byte[] resp = sendCrypted("cp/jrma/dir3", buildPointRequest());
      config.configDir.loadFromBytes(resp);
      config.saveDir();
      return true;
    } catch (AppException e) {
      logger.addMessage(lastMessage = ResourceLoader.strings[38] + e.getMessage());
    } catch (Exception e) {
      logger.addMessage(lastMessage = ResourceLoader.strings[38] + e.toString());
      e.printStackTrace();
    }
    return false;
  }

    /**
     * The payload is encrypted with the supplied registration key, and the reply is decrypted with
     * our private key and parsed as the server public key, which is stored. A null `to` is sent as
     * an empty string.
     */
    public final void registerKey(RsaKeyPair registrationKey, String from, String to)
	    throws UnexpectedFailureException, SecurityException, AppException,
	    ConnectionError, ServerException, RecordStoreException {
	try {
	    RsaKeyPair key = config.privateKey;
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    DataOutputStream dos = new DataOutputStream(bos);
	    dos.writeUTF(config.pointCardId);
	    dos.writeUTF(config.pointCardPhone);
	    dos.writeUTF(from);
	    dos.writeUTF(to != null ? to : "");
	    dos.write(key.toPublicBytes());
	    dos.close();
	    byte[] data = bos.toByteArray();
            data = registrationKey.encrypt(data);
	    byte[] res = sendRequest("cp/jrma/ca", data);
	    res = key.decrypt(res);
	    key = RsaKeyPair.fromPublicBytes(res, 0);
	    config.setPublicKey(key);
	} catch (IOException e) {
	    throw new UnexpectedFailureException("registrateKey: ", e);
	}
    }

    /**
     * Returns false, without changing config, unless the first decrypted byte is 1. The reply then
     * holds three UTF strings and 64 raw key bytes; a short reply makes readFully throw, and that
     * is wrapped as UnexpectedFailureException.
     */
    public final boolean registerAndVerify(RsaKeyPair registrationKey, String email,String code)
	    throws UnexpectedFailureException, SecurityException, AppException, 
               ConnectionError, ServerException, RecordStoreException {
	try {
	    RsaKeyPair our = config.privateKey;
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    DataOutputStream dos = new DataOutputStream(bos);
	    dos.writeUTF(email);
	    dos.writeUTF(code);
	    dos.write(our.toPublicBytes());
	    dos.close();
		   
	    byte[] data = bos.toByteArray();
            data = registrationKey.encrypt(data);
   	    byte[] res = sendRequest("cp/jrma/ca1", data);
	    res = our.decrypt(res);

	    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(res));
	    if (dis.readByte() != 1)
	      return false;
	    
	    String pointId = dis.readUTF();
	    String phone = dis.readUTF();
	    String card = dis.readUTF();
	    
	    byte[] rawKey = new byte[64];
	    dis.readFully(rawKey);
	    RsaKeyPair serverKey = RsaKeyPair.fromPublicBytes(rawKey, 0);
	    // Config is updated only after the whole reply has been parsed.
	    config.setPointCardData(pointId, phone);
	    config.setPointCard(card);
	    config.setPublicKey(serverKey);
	    return true;
	} catch (IOException e) {
	    throw new UnexpectedFailureException("registrateKey: ", e);
	}
    }

  public final String getVersionInfo()
  throws UnexpectedFailureException, SecurityException, 
		   AppException, ConnectionError, ServerException {
    try {
      // A null body makes this a GET with no length header.
      byte[] resp = sendRequest("cp/jrma/ver2", null);
      return readUtfString(resp);
    } catch (IOException e) {
      throw new UnexpectedFailureException("getVersionInfo", e);
    }
  }

  public final String search(String phone, String day) {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);
      dos.writeUTF(config.pointCardId);
      dos.writeUTF(phone);
      dos.writeUTF(day);
      dos.close();
      byte[] resp = sendCrypted("cp/jrma/search",bos.toByteArray());
      return readUtfString(resp);
    } catch (AppException e) {
      logger.addMessage(lastMessage = ResourceLoader.strings[40] + e.getMessage());
    } catch (Exception e) {
      logger.addMessage(lastMessage = ResourceLoader.strings[40] + e.toString());
      e.printStackTrace();
    }
    return null;
  }

  public final byte[] sendCrypted(String uri, byte[] arr)
	throws SecurityException, AppException, ConnectionError, ServerException {
    
    arr = config.privateKey.encrypt(arr);
    byte[] res = sendRequest(uri, arr);
    res = config.publicKey.decrypt(res);
    return res;
  }

  /**
   * HTTP mode sends the body length as X-Length, while raw socket mode uses Content-Length.
   */
  private void writeRequestHeaders(HttpConnection http, byte[] data) throws IOException {
    http.setRequestMethod((data == null) ? "GET" : "POST");
    if (data != null)
      http.setRequestProperty("X-Length", String.valueOf(data.length));
    http.setRequestProperty("X-Eport-Version", version);
    http.setRequestProperty("X-Eport-Point", config.pointCardId);
    http.setRequestProperty("X-Eport-GUID", config.installId);
    http.setRequestProperty("X-Eport-Platform", CountObserver.platform);
    http.setRequestProperty("X-Eport-IMEI", CountObserver.imei);
    http.setRequestProperty("X-Eport-Host", Long.toString(config.hostGroup));
    http.setRequestProperty("X-Eport-Time", Long.toString(System.currentTimeMillis()));
    http.setRequestProperty("Connection", "close");
  }

  /**
   * Builds the request line and headers, ending in a blank line; sendRequest writes the body after
   * this. getBytes uses the platform default encoding.
   */
  private byte[] buildRawRequest(String uri, byte[] data) {
    StringBuffer dta = new StringBuffer();

    dta.append((data == null) ? "GET" : "POST");
    dta.append(" /").append(uri).append(" HTTP/1.0").append("\r\n");

    if (data != null)
      appendHeader(dta, "Content-Length", data.length);
    appendHeader(dta, "X-Eport-Version", version);
    appendHeader(dta, "X-Eport-Point", config.pointCardId);
    appendHeader(dta, "X-Eport-GUID", config.installId);
    appendHeader(dta, "X-Eport-Platform", CountObserver.platform);
    appendHeader(dta, "X-Eport-IMEI", CountObserver.imei);
    appendHeader(dta, "X-Eport-Host", config.hostGroup);
    appendHeader(dta, "X-Eport-Time", System.currentTimeMillis());
    dta.append("\r\n");

    return dta.toString().getBytes();
  }

  private void appendHeader(StringBuffer dta, String key, long value) {
    appendHeader(dta, key, Long.toString(value));
  }

  /**
   * A null value gives an empty header value instead of the text "null".
   */
  private static void appendHeader(StringBuffer dta, String key, String value) {
    dta.append(key);
    dta.append(": ");
    if (value != null)
      dta.append(value);
    dta.append("\r\n");
  }


    /**
     * Parses the token between the first two spaces. For "HTTP/1.0 200 OK", i1 becomes 9 and i2 is
     * 12, which yields 200. A line with no reason phrase, such as "HTTP/1.0 200", fails with (3).
     */
    private static int parseStatusCode(String statusLine)
	    throws IOException {
	if (!statusLine.startsWith("HTTP/"))
	    throw new IOException("Bad StatusLine (1)");
	int i1 = statusLine.indexOf(' ');
	if (i1 < 0)
	    throw new IOException("Bad StatusLine (2)");
	int i2 = statusLine.indexOf(' ', ++i1);
	if (i2 <= i1)
	    throw new IOException("Bad StatusLine (3)");
	try {
	    return Integer.parseInt(statusLine.substring(i1, i2));
	} catch (NumberFormatException e) {
	    throw new IOException("Bad StatusLine (4)");
	}
    }


  /**
   * Used only in HTTP mode. Errors in the host header are swallowed so that they do not fail the
   * request.
   */
  private void readResponseHeaders(HttpConnection http) throws IOException {
    String str;

    if ((str = http.getHeaderField("X-Eport-Sms")) != null) {
      config.supportPhone = str;
    }

    if ((str = http.getHeaderField("X-Eport-Host")) != null) {
	try {
	    handleHostHeader(str);
	} catch (Exception e) {
	}
    }
  }

  /**
   * The first field is a host group number. The host list is replaced only when it exceeds the
   * current group: "5;a;b" with group 3 stores hosts {a, b} under 5, while "5" alone stores an
   * empty list.
   */
  private void handleHostHeader(String str) throws Exception {
    String[] vect = new String[16];
    int ln = TextUtil.splitSemicolons(str, vect);
    if (ln == 0)
	return;
    int hostGroup = Integer.parseInt(vect[0]);
    if (hostGroup > config.hostGroup) {
	String[] hosts = new String[ln - 1];
	System.arraycopy(vect, 1, hosts, 0, ln - 1);
	config.setHosts(hostGroup, hosts);
    }
  }

    /**
     * Reads header lines up to the blank line and returns -1 when there is no Content-Length. Here
     * the host header needs at least one host (ln > 1), and malformed lines are skipped.
     */
    private int readContentLength(InputStream is)
	    throws IOException {
	int contentLength = -1;
	for (;;) {
	    String line = readLine(is);
	    if (line.length() == 0)
		return contentLength;
	    try {
		int idx = line.indexOf(':');
		if (idx == -1)
		    continue;
		String hn = line.substring(0, idx).trim();
		String hv = line.substring(idx+1).trim();
		if (hn.equals("Content-Length")) {
		    contentLength = Integer.parseInt(hv);
		} else if (hn.equals("X-Eport-Sms")) {
		    if (hv.length() > 0) {
			config.supportPhone = hv;
		    }
		} else if (hn.equals("X-Eport-Host")) {
		    String[] vect = new String[16];
		    int ln = TextUtil.splitSemicolons(hv, vect);
		    if (ln > 1) {
			int hostGroup = Integer.parseInt(vect[0]);
			if (hostGroup > config.hostGroup) {
			    String[] hosts = new String[ln - 1];
			    System.arraycopy(vect, 1, hosts, 0, ln - 1);
			    config.setHosts(hostGroup, hosts);
			}
		    }
		    continue;
		}
	    } catch (Exception e) {
	    }
	}
    }

  /**
   * Accepts CRLF or a bare LF and drops the terminator. A CR followed by anything else throws, and
   * EOF before a line end throws EOFException with the characters read so far.
   */
  private String readLine(InputStream is) throws IOException {
    int chr, i = 0;
    StringBuffer ret = new StringBuffer();
    for (;;) {
      chr = is.read();
      ++bytesRead;
      ++i;
      switch (chr) {
      case 13:
	if ((chr = is.read()) == 10) {
	  return ret.toString();
	}
	throw new IOException("Invalid CRLF");
      case 10:
	return ret.toString();
      case -1:
	break;
      default:
	ret.append((char) chr);
	continue;
      }
      break;
    }
    throw new EOFException(
	    new StringBuffer()
	    .append("truncated HTTP-header at char ")
			   .append(i)
			   .append(" [")
			   .append(ret.toString())
			   .append("] w/o close")
			   .toString());
  }

    private byte[] sendRequest(String url, byte[] data)
	    throws SecurityException, AppException, ConnectionError, ServerException {
	connection = null;

	InputStream is = null;
	OutputStream os = null;

	logger.setCurrentColor(0xffffff);

	String host = config.getCurrentHost();

	// step records how far the request got. Failures below 20, before response reading began,
	// become ConnectionError; later ones become ServerException.
	int step = 0;

	try {
	    step = 1;
	    // HTTP mode opens the full URL, while socket mode opens only the host and puts the path in
	    // the request line.
	    if (useHttp) {
		connection = (StreamConnection) Connector.open("http://" + host + "/" + url,
							       Connector.READ_WRITE, true);
	    } else {
		connection = (StreamConnection) Connector.open("socket://" + host,
							       Connector.READ_WRITE, true);
	    }
	    logger.setCurrentColor(0xffff99);
            // Request headers must be set on an HttpConnection before its output stream is opened.
            if (useHttp) {
	      step = 11;
	      HttpConnection http = (HttpConnection)connection;
	      writeRequestHeaders(http, data);
	      step = 10;
	      os = connection.openOutputStream();
	    }
	    else {
	      step = 10;
	      os = connection.openOutputStream();
	      step = 11;
	      byte[] arr = buildRawRequest(url, data);
	      os.write(arr);
	      bytesSent += arr.length;
	    }
	    step = 12;
	    if (data != null) {
	      os.write(data);
	      bytesSent += data.length;
	    }
	    step = 13;
	    os.flush();
	    step = 14;

	    logger.setCurrentColor(0x9999ff);

	    int responseCode = 200;
	    int responseLength = 0;
	    String responseStatus = "";
	    
	    step = 15;
	    if (useHttp) {
	      HttpConnection http = (HttpConnection)connection;
	      
	      step = 20;
	      responseCode = http.getResponseCode();
	      responseStatus = (new StringBuffer()
				 .append(responseCode)
				 .append(" ")
				 .append(http.getResponseMessage())).toString();
	      step = 21;
	      responseLength = (int)http.getLength();
	      readResponseHeaders(http);
	      is = connection.openInputStream();
	    } else {
	      is = connection.openInputStream();

	      step = 20;
	      responseStatus = readLine(is);
	      responseCode = parseStatusCode(responseStatus);
	      step = 21;
	      responseLength = readContentLength(is);
	    }
	    // A missing length (-1) or zero is rejected, because the body must hold at least the
	    // result-code byte.
	    if (responseLength <= 0)
		throw new IOException("Bad Content-length value " + responseLength);

	    // the first body byte is the result code
	    int code;
	    step = 22;
	    // The result-code byte counts toward the length: Content-Length 10 means the code plus 9
	    // payload bytes.
	    if ((code = is.read()) < 0)
		throw new IOException("Empty http body");
	    --responseLength;
	    step = 23;

	    ByteArrayOutputStream body = new ByteArrayOutputStream();
	    byte[] chunk = new byte[1024];
	    int off = 0;
	    // Reads in 1 KB chunks until exactly responseLength bytes arrive; an early EOF throws.
	    while (off < responseLength) {
		int ln = is.read(chunk, 0,
				 Math.min(chunk.length, responseLength - off));
		if (ln == -1)
		    throw new IOException("truncated HTTP body");
		body.write(chunk, 0, ln);
		off += ln;
	    }
	    byte[] responseBody = body.toByteArray();
	    bytesRead += responseBody.length;
	    step = 30;
	    // The status is checked only after the body is read, so the body text can go into the
	    // error message.
	    if (responseCode != 200)
		throw new IOException("Server error\n" + responseStatus + "\n"
				      + new String(responseBody));

	    // Code 0 marks the host good and returns the payload. Codes 1 and 2 become IOException,
	    // caught below as ServerException with host rotation, while codes 3 and 4 raise
	    // AppException without rotation.
	    switch (code) {
	    case 0:
		logger.setCurrentColor(0x99ff99);
		config.rotateHost(true);
		return responseBody;
	    case 1:
		throw new IOException("Server error: "
				      + readUtfString(responseBody));
	    case 2:
		throw new IOException("Client error: "
				      + readUtfString(responseBody));
	    case 3:
	    case 4: 
		throw new AppException(readUtfString(responseBody));
	    default:
		throw new IOException("Bad conetnt code" + code + "]");
	    }
		
		} catch (SecurityException e) {
	    // SecurityException and AppException are rethrown unchanged and leave the host as is.
	    logger.setCurrentColor(0x999999);
	    throw e;
	} catch (AppException e) {
	    logger.setCurrentColor(0xff9999);
	    throw e;
	} catch (Exception e) {
	    logger.setCurrentColor(0xff9999);
	    // Any other failure marks the current host bad before it is wrapped.
	    config.rotateHost(false);
	    String msg = new StringBuffer()
		.append("Stage ").append(step)
		.append(", ").append(e.toString())
		.append(", ").append(host)
		.append("/").append(url)
		.append(".\nОтладочная информация:")
		.append(e.toString())
		.toString();
	    if (step < 20)
		throw new ConnectionError(msg);
	    throw new ServerException(msg);
	} finally {
	    // Streams and connection are closed on every path, and the field is cleared so
	    // closeConnection does not close it again.
	    if (os != null) {
		try {
		    os.close();
		} catch (Exception e) {}
	    }
	    if (is != null) {
		try {
		    is.close();
		} catch (Exception e) {}
	    }
	    if (connection != null) {
		try {
		    connection.close();
		} catch (Exception e) {}
	    }
	    connection = null;
	}
    }



  /**
   * Reads one DataOutputStream.writeUTF string: a 2-byte length, then modified UTF-8.
   */
  private static String readUtfString(byte[] response) throws IOException {
    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(response));
    return dis.readUTF();
  }

}
