package unnamed;

import java.util.Random;

public final class ScaledRandom extends Random {


    /**
     * Returns 0 to bound-1, e.g. 65535*6>>16 = 5. Overflows above 32768.
     */
    public final int nextScaled(int bound) {
        return (next(16) * bound) >> 16;
    }


}
