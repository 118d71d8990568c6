/*
 * Loads the registration key, accounts and providers from text files and restores registered
 * points from the state file, then accepts connections in a loop. Each socket gets its own thread,
 * which parses the request line and headers, reads Content-Length bytes and passes the last path
 * segment to answer. answer is synchronized, so points and balances change one request at a time.
 * ca and ca1 are decrypted with the registration key; any other path needs the X-Eport-Point
 * header of a registered point and is answered under its session key. The state is rewritten after
 * each answered point request and each new registration, and a failure becomes a code 2 or code 3
 * reply.
 */
import java.io.*;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;

/**
 * Stand-in for the payments server, which can't be had here. It listens on 127.0.0.1:8081 and
 * answers the raw HTTP/1.0 that ServerClient writes on a socket as well as real HTTP. A reply's
 * body starts with the result code (0 ok, 1 server error, 2 client error, 3 a message for the
 * user) and every reply carries X-Eport-Sms with the support phone.
 *
 * Its data: the registration key pair (stubs/registration.key; the jar carries the public
 * modulus as /reg.key), the points it knows (stubs/accounts) and the providers (stubs/providers).
 * The registered points, their balances and operations are kept in a state file. Its RSA is
 * BigInteger's own, so that it checks the client's RsaKeyPair and BigNum.
 */
public final class StubServer implements Runnable {

	public static final int PORT = 8081;
	public static final String SUPPORT_PHONE = "+70000000099";
	private static final BigInteger E = BigInteger.valueOf(65537);
	private static final SecureRandom RANDOM = new SecureRandom();

	/** A registered point: its keys, balance and operations. */
	static final class Point implements Serializable {
		String id, phone;
		BigInteger clientModulus, sessionModulus, sessionExponent;
		long balance;
		final List<Operation> operations = new ArrayList<>();
	}

	/** An operation as the point sent it, with the decision on it. */
	static final class Operation implements Serializable {
		long createdAt, amount, netAmount;
		int product;
		String[] params;
		String day;
		short code;
		long time;
		String text, note;
	}

	/** A provider from stubs/providers; a field is label, required, kind, least and most length. */
	static final class Provider {
		int id;
		char type;
		String name;
		long start, end;
		String[][] fields;
	}

	private final ServerSocket socket;
	private final File stateFile;
	private final BigInteger regModulus, regExponent;
	private final List<String[]> accounts = new ArrayList<>();
	private final List<Provider> providers = new ArrayList<>();
	private long directoryVersion;
	private Map<String, Point> points = new HashMap<>();

	/**
	 * Reads the data files from dir and the state from stateFile (null keeps it in memory only),
	 * and binds the port.
	 */
	@SuppressWarnings("unchecked")
	public StubServer(File dir, File stateFile) throws Exception {
		Properties key = new Properties();
		try (InputStream in = new FileInputStream(new File(dir, "registration.key"))) {
			key.load(in);
		}
		regModulus = new BigInteger(key.getProperty("n"), 16);
		regExponent = new BigInteger(key.getProperty("d"), 16);
		for (String line : lines(new File(dir, "accounts"))) {
			accounts.add(line.split(";"));
		}
		for (String line : lines(new File(dir, "providers"))) {
			if (line.startsWith("version=")) {
				directoryVersion = Long.parseLong(line.substring(8));
				continue;
			}
			String[] f = line.split(";");
			Provider p = new Provider();
			p.id = Integer.parseInt(f[0]);
			p.type = f[1].charAt(0);
			p.name = f[2];
			p.start = Long.parseLong(f[3]);
			p.end = Long.parseLong(f[4]);
			String[] fields = f[5].split("\\|");
			p.fields = new String[fields.length][];
			for (int i = 0; i < fields.length; i++) {
				p.fields[i] = fields[i].split(",");
			}
			providers.add(p);
		}
		this.stateFile = stateFile;
		if (stateFile != null && stateFile.exists()) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(stateFile))) {
				points = (Map<String, Point>) in.readObject();
			}
		}
		socket = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
	}

	private static List<String> lines(File file) throws IOException {
		List<String> out = new ArrayList<>();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			if (!line.trim().isEmpty() && !line.startsWith("#")) {
				out.add(line.trim());
			}
		}
		return out;
	}

	/** Starts serving on a daemon thread. */
	public StubServer start() {
		Thread t = new Thread(this, "stub-server");
		t.setDaemon(true);
		t.start();
		return this;
	}

	public void stop() throws IOException {
		socket.close();
	}

	public static void main(String[] args) throws Exception {
		File state = new File(args.length > 0 ? args[0] : "target/stub-server.state");
		StubServer server = new StubServer(new File("stubs"), state);
		System.out.println("Payments server stand-in on 127.0.0.1:" + PORT + ", state in " + state);
		server.run();
	}

	public void run() {
		while (!socket.isClosed()) {
			try {
				final Socket s = socket.accept();
				new Thread(() -> serve(s)).start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	// -------------------------------------------------------------------------
	// HTTP
	// -------------------------------------------------------------------------

	private void serve(Socket s) {
		try (Socket c = s) {
			InputStream in = new BufferedInputStream(c.getInputStream());
			String requestLine = readLine(in);
			String[] parts = requestLine.split(" ");
			Map<String, String> headers = new HashMap<>();
			for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
				int colon = line.indexOf(':');
				headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
			int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
			byte[] body = new byte[length];
			new DataInputStream(in).readFully(body);
			String path = parts[1].substring(parts[1].lastIndexOf('/') + 1);
			byte[] reply;
			try {
				reply = answer(path, headers.get("x-eport-point"), body);
			} catch (UserMessage e) {
				reply = coded(3, e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
				reply = coded(2, "Неверный запрос " + path + ": " + e);
			}
			OutputStream out = c.getOutputStream();
			out.write(("HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + reply.length
					+ "\r\nX-Eport-Sms: " + SUPPORT_PHONE + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.write(reply);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0) {
				throw new EOFException();
			}
			if (c != '\r') {
				line.append((char) c);
			}
		}
		return line.toString();
	}

	/** A refusal that the client shows to the user (result code 3). */
	static final class UserMessage extends Exception {
		UserMessage(String message) {
			super(message);
		}
	}

	private static byte[] coded(int code, String text) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		out.writeByte(code);
		out.writeUTF(text);
		return bos.toByteArray();
	}

	private static byte[] ok(byte[] data) {
		byte[] reply = new byte[data.length + 1];
		System.arraycopy(data, 0, reply, 1, data.length);
		return reply;
	}

	// -------------------------------------------------------------------------
	// Requests
	// -------------------------------------------------------------------------

	private synchronized byte[] answer(String path, String pointId, byte[] body) throws Exception {
		switch (path) {
			case "ver2":
				return coded(0, "Сервер-заглушка платежей 1.0");
			case "ca":
				return register(decrypt(body, regExponent, regModulus));
			case "ca1":
				return cabinet(decrypt(body, regExponent, regModulus));
			default:
				Point point = points.get(pointId);
				if (point == null) {
					throw new UserMessage("Точка " + pointId + " не зарегистрирована");
				}
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(decrypt(body, E, point.clientModulus)));
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bos);
				switch (path) {
					case "bal":
						in.readUTF();
						out.writeUTF("Баланс точки " + point.id + ": " + money(point.balance) + " руб.");
						break;
					case "dir3":
						in.readUTF();
						writeDirectory(out);
						break;
					case "search":
						in.readUTF();
						out.writeUTF(search(point, in.readUTF(), in.readUTF()));
						break;
					case "pay":
						Operation op = decide(point, in);
						out.writeShort(op.code);
						out.writeLong(op.time);
						out.writeUTF(op.text);
						out.writeUTF(op.note);
						break;
					default:
						throw new IOException("unknown request");
				}
				save();
				return ok(encrypt(bos.toByteArray(), point.sessionExponent, point.sessionModulus));
		}
	}

	/** ca: the point id, phone, two dates and the client's modulus. */
	private byte[] register(byte[] data) throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		String id = in.readUTF();
		String phone = in.readUTF();
		String from = in.readUTF();
		in.readUTF();
		byte[] modulus = new byte[64];
		in.readFully(modulus);
		String[] account = null;
		for (String[] a : accounts) {
			if (a[2].equals(id) && a[3].equals(phone)) {
				account = a;
			}
		}
		if (account == null) {
			throw new UserMessage("Точка " + id + " с телефоном " + phone + " не найдена, регистрация отклонена");
		}
		if (from.isEmpty()) {
			throw new UserMessage("Не указана дата начала работы точки");
		}
		Point point = newPoint(account, new BigInteger(1, modulus));
		save();
		return ok(encrypt(modulusBytes(point.sessionModulus), E, point.clientModulus));
	}

	/** ca1: the e-mail, the code and the client's modulus. */
	private byte[] cabinet(byte[] data) throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		String email = in.readUTF();
		String code = in.readUTF();
		byte[] modulus = new byte[64];
		in.readFully(modulus);
		BigInteger client = new BigInteger(1, modulus);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		String[] account = null;
		for (String[] a : accounts) {
			if (a[0].equalsIgnoreCase(email) && a[1].equals(code)) {
				account = a;
			}
		}
		if (account == null) {
			out.writeByte(0);
		} else {
			Point point = newPoint(account, client);
			save();
			out.writeByte(1);
			out.writeUTF(point.id);
			out.writeUTF(point.phone);
			out.writeUTF(account[4]);
			out.write(modulusBytes(point.sessionModulus));
		}
		return ok(encrypt(bos.toByteArray(), E, client));
	}

	/** Registers the account's point anew with the client's modulus and a new session key. */
	private Point newPoint(String[] account, BigInteger client) {
		Point old = points.get(account[2]);
		Point point = new Point();
		point.id = account[2];
		point.phone = account[3];
		point.clientModulus = client;
		point.balance = old != null ? old.balance : Long.parseLong(account[5]);
		if (old != null) {
			point.operations.addAll(old.operations);
		}
		while (true) {
			BigInteger p = BigInteger.probablePrime(256, RANDOM);
			BigInteger q = BigInteger.probablePrime(256, RANDOM);
			BigInteger phi = p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE));
			point.sessionModulus = p.multiply(q);
			if (point.sessionModulus.bitLength() == 512 && phi.gcd(E).equals(BigInteger.ONE)) {
				point.sessionExponent = E.modInverse(phi);
				break;
			}
		}
		points.put(point.id, point);
		return point;
	}

	private void writeDirectory(DataOutputStream out) throws IOException {
		out.writeLong(directoryVersion);
		out.writeLong(0);
		out.writeShort(providers.size());
		short order = 0;
		for (Provider p : providers) {
			out.writeByte('+');
			out.writeInt(p.id);
			out.writeByte(p.type);
			out.writeUTF(p.name);
			out.writeLong(p.start);
			out.writeLong(p.end);
			out.writeInt(0);
			out.writeShort(order++);
			out.writeByte(p.fields.length);
			for (String[] f : p.fields) {
				out.writeBoolean(f[1].equals("1"));
				out.writeByte(Integer.parseInt(f[2]));
				out.writeByte(Integer.parseInt(f[3]));
				out.writeByte(Integer.parseInt(f[4]));
				out.writeUTF(f[0]);
			}
		}
	}

	private static String search(Point point, String phone, String day) {
		StringBuilder text = new StringBuilder();
		for (Operation op : point.operations) {
			if (op.params != null && op.params[0].equals(phone) && op.day.equals(day)) {
				text.append(op.day).append(' ').append(op.params[0]).append(", ").append(money(op.amount))
						.append(" руб.: ").append(op.text).append(' ').append(op.note).append('\n');
			}
		}
		return text.length() == 0 ? "Заявок по номеру " + phone + " за " + day + " не найдено" : text.toString();
	}

	/**
	 * The operation request: OperationRecord.toShortBytes. The first request for an operation
	 * decides it; a status query answers that decision again, and a refund report is confirmed.
	 */
	private Operation decide(Point point, DataInputStream in) throws IOException {
		int kind = in.readByte();
		Operation op = new Operation();
		op.createdAt = in.readLong();
		op.product = in.readInt();
		op.amount = in.readLong();
		op.netAmount = in.readLong();
		in.readLong();
		int count = in.readByte();
		op.params = new String[count];
		for (int i = 0; i < count; i++) {
			op.params[i] = in.readUTF();
		}
		Operation known = null;
		for (Operation o : point.operations) {
			if (o.createdAt == op.createdAt) {
				known = o;
			}
		}
		op.time = System.currentTimeMillis();
		if (kind == 4) {
			Operation refund = known != null ? known : op;
			refund.code = 4000;
			refund.text = "Возврат денег принят";
			return refund;
		}
		if (known != null) {
			return known;
		}
		op.day = new SimpleDateFormat("dd.MM.yy").format(new Date(op.time));
		op.note = "№ " + point.id + "-" + (point.operations.size() + 1);
		Provider provider = null;
		for (Provider p : providers) {
			if (p.id == op.product) {
				provider = p;
			}
		}
		String refusal = null;
		if (provider == null) {
			op.code = 1001;
			refusal = "Неизвестный провайдер " + op.product;
		} else if (op.netAmount < provider.start || op.netAmount > provider.end) {
			op.code = 1002;
			refusal = "Сумма " + money(op.netAmount) + " вне пределов " + money(provider.start) + " - " + money(provider.end);
		} else if ((refusal = checkParams(provider, op.params)) != null) {
			op.code = 1003;
		} else if (provider.id == 4566 && op.params.length > 1 && !op.params[1].isEmpty()
				&& !op.params[1].matches("0*" + checksum(op.params[0]))) {
			op.code = 1004;
			refusal = "Неверный контрольный код карты";
		} else if (op.netAmount > point.balance) {
			op.code = 1005;
			refusal = "Недостаточно средств: баланс " + money(point.balance);
		}
		if (refusal == null) {
			op.code = 0;
			op.text = "Платеж исполнен";
			point.balance -= op.netAmount;
		} else {
			op.text = "Отклонено: " + refusal;
		}
		point.operations.add(op);
		return op;
	}

	private static String checkParams(Provider provider, String[] params) {
		if (params.length != provider.fields.length) {
			return "ожидается параметров: " + provider.fields.length;
		}
		for (int i = 0; i < params.length; i++) {
			String[] f = provider.fields[i];
			int length = params[i].length();
			boolean empty = length == 0 && !f[1].equals("1");
			if (!empty && (length < Integer.parseInt(f[3]) || length > Integer.parseInt(f[4]))) {
				return "неверная длина поля '" + f[0] + "'";
			}
		}
		return null;
	}

	private static final int[] WEIGHTS = { 13, 97, 29, 89, 41, 83, 53, 79, 61, 73, 67 };

	/** The card's three-digit check code, from its eleven digits (the dash taken out). */
	static int checksum(String card) {
		long number = Long.parseLong(card.replace("-", ""));
		int sum = 0;
		for (int weight : WEIGHTS) {
			sum += (int) (number % 10 + 1) * weight;
			number /= 10;
		}
		return sum % 1000;
	}

	private static String money(long kopecks) {
		return String.format("%d.%02d", kopecks / 100, kopecks % 100);
	}

	private void save() throws IOException {
		if (stateFile != null) {
			try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(stateFile))) {
				out.writeObject(points);
			}
		}
	}

	// -------------------------------------------------------------------------
	// RSA: 63-byte blocks behind a 0x01 marker, each a 64-byte number
	// -------------------------------------------------------------------------

	static byte[] encrypt(byte[] data, BigInteger exponent, BigInteger modulus) {
		int blocks = (data.length + 62) / 63;
		byte[] out = new byte[blocks * 64];
		for (int b = 0; b < blocks; b++) {
			byte[] block = new byte[65];
			block[1] = 1;
			System.arraycopy(data, b * 63, block, 2, Math.min(63, data.length - b * 63));
			System.arraycopy(modulusBytes(new BigInteger(block).modPow(exponent, modulus)), 0, out, b * 64, 64);
		}
		return out;
	}

	static byte[] decrypt(byte[] data, BigInteger exponent, BigInteger modulus) throws IOException {
		if (data.length == 0 || data.length % 64 != 0) {
			throw new IOException("bad length " + data.length);
		}
		byte[] out = new byte[data.length / 64 * 63];
		for (int b = 0; b < data.length / 64; b++) {
			byte[] block = modulusBytes(new BigInteger(1, Arrays.copyOfRange(data, b * 64, b * 64 + 64)).modPow(exponent, modulus));
			if (block[0] != 1) {
				throw new IOException("bad block marker");
			}
			System.arraycopy(block, 1, out, b * 63, 63);
		}
		return out;
	}

	/** The number as exactly 64 unsigned bytes. */
	static byte[] modulusBytes(BigInteger n) {
		byte[] b = n.toByteArray();
		byte[] out = new byte[64];
		int len = Math.min(64, b.length);
		System.arraycopy(b, b.length - len, out, 64 - len, len);
		return out;
	}
}
