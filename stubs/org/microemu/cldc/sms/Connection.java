/*
 * Unlike a WMA MessageConnection, receive here always throws, numberOfSegments always gives 1, a
 * listener is dropped, and only text messages can be made; the address is whatever follows "//".
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for the phone's SMS sending, ahead of MicroEmulator's own sms:// connection (which
 * returns null) on the classpath. It sends nothing: each message's number and text are appended
 * to the file target/sms.txt, one line a message: "number: text".
 */
public class Connection implements MessageConnection, ClosedConnection {

	public static final String OUTBOX = "target/sms.txt";

	private String address;

	public javax.microedition.io.Connection open(String name) throws IOException {
		Connection connection = new Connection();
		connection.address = name.substring(name.indexOf("//") + 2);
		return connection;
	}

	public Message newMessage(String type) {
		return newMessage(type, address);
	}

	public Message newMessage(String type, String to) {
		if (!TEXT_MESSAGE.equals(type)) {
			throw new IllegalArgumentException("only text messages: " + type);
		}
		Text message = new Text();
		message.address = to;
		return message;
	}

	public int numberOfSegments(Message message) {
		return 1;
	}

	public Message receive() throws IOException {
		throw new IOException("receiving is not supported");
	}

	public void send(Message message) throws IOException {
		try (Writer out = new OutputStreamWriter(new FileOutputStream(OUTBOX, true), StandardCharsets.UTF_8)) {
			out.write(message.getAddress() + ": " + ((TextMessage) message).getPayloadText().replace('\n', ' ') + "\n");
		}
	}

	public void setMessageListener(MessageListener listener) {
	}

	public void close() {
	}

	static final class Text implements TextMessage {
		String address, text;
		final Date timestamp = new Date();

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public Date getTimestamp() {
			return timestamp;
		}

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}
	}
}
