package unnamed;

import java.util.Random;

public final class BoundedRandom extends Random {

    public BoundedRandom()
    {
        super();

    }
    
    public final int nextBounded(int bound)
    {
        int val;
        
        // scale a 16-bit random value into [0, bound):
        val= this.next(16);
        return (val*bound) >> 16;
    }
}
