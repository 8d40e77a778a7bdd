package lib.core.util;

import java.util.Random;

public class RandomUtil {
    private static final Random random = new Random();

    /**
     * From min to max, max excluded.
     */
    public static int nextInt(int min, int max) {
        return min + random.nextInt(max - min);
    }
}
