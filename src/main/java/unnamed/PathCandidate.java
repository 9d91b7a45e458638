package unnamed;

/**
 * One scored move: the cell moved, its destination walk, and whether it came from a jump.
 */
public final class PathCandidate {
	public byte start;
	public boolean jump;
	public short[] path;
	public int score;

	public PathCandidate(PathSearch search, boolean jump, int start, short[] path, int score) {
		// Narrowed to a byte, so cell indices above 127 wrap to negative values.
		this.start = (byte) start;
		this.path = path;
		this.jump = jump;
		this.score = score;
	}
}
