package unnamed;

/** An intermediate search result. */
public final class Candidate {
	/** Index of the moved cell. */
    public byte index;
    
    /** The values recorded for the move. */
    public short[] path;
    
    /** Whether the move came from the variable-length search. */
    public boolean jump;
    
    /** The search score. */
    public int cost;
    
    public Candidate(BeamSearcher search, boolean jump, int index, short[] path, int cost) {
    	this.index = (byte) index;
    	this.path = path;
    	this.jump = jump;
    	this.cost = cost;
    }
}
