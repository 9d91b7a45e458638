/*
 * Packs a head cell and a path of cells into bytes and back, converting each value with the game's
 * globalCell on the way out and localCell on the way in. The head comes first as a short, then one
 * short per path entry; a negative head skips conversion in both directions.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PathRecord {
	public int head;
	public short[] path;
	
	private PathRecord(int head, short[] path) {
		this.head = head;
		this.path = path;
	}
	
	public static byte[] encode(Game game, int head, short[] path) throws IOException {
		ByteArrayOutputStream bufOut = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bufOut);

		int count = (path == null ? 0 : path.length);
		
		// Convert the head value for storage.
		if (head >= 0) head = game.globalCell(head);
		out.writeShort(head);

		// Convert every path entry the same way.
		for (int i = 0; i < count; i++) {
			out.writeShort(game.globalCell(path[i]));
		}

		byte[] data = bufOut.toByteArray();
		out.close();
		
		return data;
	}

	public static PathRecord decode(Game game, byte[] data) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

		// Convert the stored values back.
		int head = in.readShort();
		if (head >= 0) head = game.localCell(head);
		
		// The entry count comes from the byte length: two bytes each after the two-byte head, so 8
		// bytes give 3 entries.
		int count = (data.length - 2) >> 1;
		short[] pathBuf = new short[count];
		
		for (int i = 0; i < count; i++) {
			pathBuf[i] = (short) game.localCell(in.readShort());
		}

		return new PathRecord(head, pathBuf);
	}
}
