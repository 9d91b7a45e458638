package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

// A bi-directional sequence of strictly formatted data packets 
// that are sent and received by two devices linked by a stream
// connection. 
public final class PacketStream {

	/**
	 * The tag's position is the message code used by callers, so reordering changes the protocol.
	 * Index 0, ACK, carries acknowledgements.
	 */
	private static final byte[][] messageTags = { { 'A', 'C', 'K' },
			{ 'S', 'B', 'H' }, { 'C', 'N', 'G' }, { 'P', 'L', 'A' },
			{ 'E', 'C', 'F' }, { 'P', 'L', 'N' }, { 'M', 'V', 'S' },
			{ 'S', 'T', 'T' }, { 'M', 'V', 'E' }, { 'R', 'S', 'G' },
			{ 'D', 'C', 'N' }, { 'E', 'N', 'D' } };

	private StreamConnection connection;
	private InputStream input;
	private OutputStream output;
	public String name;
	public String address;
	public byte[] payload;

	// Constructor.
	public PacketStream(StreamConnection connection, String remoteName,
			String remoteAddress) throws IOException {
		this.connection = connection;
		this.name = remoteName;
		this.address = remoteAddress;
		input = null;
		output = null;
		// An open failure closes what was opened, and the connection, and is passed on.
		try {
			input = this.connection.openInputStream();
			output = this.connection.openOutputStream();
		} catch (IOException ex) {
			close();
			throw ex;
		}
	}

	// Reads byte data packet (if any) from the stream. Synchronized with sendMessage, so a poll on
	// the game's thread cannot take the acknowledgement another thread is waiting for.
	public final synchronized int pollMessage(boolean sendAck) throws IOException {
		return (input.available() <= 0) ? -1 : readMessage(sendAck);
	}

	// Reads byte data packet from the stream.
	public final int readMessage(boolean sendAck) throws IOException {

		byte messageTag[] = new byte[3];
		// The wire format is a 3-byte tag, a 2-byte little-endian payload length, then the
		// payload.
		new DataInputStream(input).readFully(messageTag);
		int tagCount = messageTags.length;
		int tagIndex;
		for (tagIndex = 0; tagIndex < tagCount; ++tagIndex) {
			int k = 0;
			for (; k < 3; ++k) {
				if (messageTag[k] != messageTags[tagIndex][k])
					break;
			}
			if (k >= 3)
				break;
		}
		// Returning here leaves the length and payload bytes of the unknown packet unread.
		if (tagIndex >= tagCount) {
			// Received unknown data.
			return -1;
		}
		int payloadLength = input.read() & 0xFF;
		// The length has a low byte then a high byte. For example, 0x2C then 0x01 gives 300, and
		// the largest length is 65535.
		payloadLength |= (input.read() & 0xFF) << 8;
		// Reads message's payload (if any).
		if (payloadLength == 0) {
			payload = null;
		} else {
			payload = new byte[payloadLength];
			new DataInputStream(input).readFully(payload);
		}
		// The acknowledgement is an ACK packet whose single payload byte is the received tag
		// index.
		if (sendAck)
			sendByte(0, tagIndex);
		return tagIndex;
	}

	// Sends byte data packet to the stream.
	public final synchronized void sendMessage(int messageIndex, byte buffer[],
			boolean getConfirmation) throws IOException {
		
		// Out-of-range indices are dropped silently, with nothing written.
		if (messageIndex < 0 || messageIndex >= messageTags.length)
			return;
		output.write(messageTags[messageIndex]);
		int payloadLength = (buffer == null) ? 0 : buffer.length;
		output.write(payloadLength & 0xFF);
		// Payloads longer than 65535 bytes wrap, because only the low 16 bits of the length are
		// sent.
		output.write((payloadLength >> 8) & 0xFF);
		if (payloadLength > 0)
			output.write(buffer);
		output.flush();
		// Waits for acknowledgement from the destination.
		if (getConfirmation) {
			waitForBytes(1000);
			// Only the reply's tag is checked: it must be ACK. Its payload byte is not compared
			// with messageIndex.
			int res = readMessage(false);
			if (res != 0)
				throw new IOException();
		}
	}

	// Sends a given code to the stream.
	public final void sendCode(int messageCode) throws IOException {
		// The code travels as the one-byte payload of an ACK packet.
		sendByte(0, messageCode);
	}

	// Sends a given byte to the stream.
	public final void sendByte(int messageIndex, int byteValue)
			throws IOException {
		byte singleByte[] = new byte[1];
		singleByte[0] = (byte) byteValue;
		sendMessage(messageIndex, singleByte, false);
	}

	// Waits until data bytes are available on the stream.
	private void waitForBytes(int timeoutMillis) throws IOException {
		// The stream is polled every 40 ms, so 1000 ms gives 25 checks. At least 3 bytes, a whole
		// tag, must arrive before the deadline, or IOException is thrown.
		int countDown = timeoutMillis / 40;
		while (--countDown >= 0 && input.available() < 3) {
			try {
				Thread.sleep(40);
			} catch (InterruptedException ex) {
			}
		}
		if (countDown < 0)
			throw new IOException();
	}

	// Closes the streams and the connection.
	public final void close() {
		try {
			if (input != null)
				input.close();
		} catch (IOException ex) {
		}
		try {
			if (output != null)
				output.close();
		} catch (IOException ex) {
		}
		try {
			connection.close();
		} catch (IOException ex) {
		}
	}

}
