/*
 * Converts a move route to bytes and back: a head cell, then each route cell, each as a 16-bit
 * value, mapped through the game from local to global cell numbers and back. A negative head skips
 * the mapping both ways.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class CodedRoute {
	public int head;
	public short[] path;

	private CodedRoute(int head, short[] path) {
		this.head = head;
		this.path = path;
	}

	public static byte[] encode(PuzzleController game, int start, short[] route) throws IOException {
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		DataOutputStream ds = new DataOutputStream(bs);
		// A null route writes only the two-byte head.
		int count = route == null ? 0 : route.length;

		if (start >= 0)
			start = game.globalCell(start);
		ds.writeShort(start);
		for (int s = 0; s < count; s++)
			ds.writeShort(game.globalCell(route[s]));
		byte[] data = bs.toByteArray();
		ds.close();
		return data;
	}

	public static CodedRoute decode(PuzzleController game, byte[] data) throws IOException {
		DataInputStream ds = new DataInputStream(new ByteArrayInputStream(data));
		int head = ds.readShort();
		if (head >= 0)
			head = game.localCell(head);

		// Cell count comes from the byte length: two head bytes are dropped and the rest halved,
		// so 8 bytes give 3 cells.
		short[] route = new short[data.length - 2 >> 1];
		for (int s = 0; s < route.length; s++)
			route[s] = (short) game.localCell(ds.readShort());
		return new CodedRoute(head, route);
	}

}
