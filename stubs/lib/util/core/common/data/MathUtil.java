// Stand-in for the game engine library: a small working replacement written for this project.
package lib.util.core.common.data;

import java.util.Random;

public class MathUtil {

    private static Random random = new Random();

    /** A random number from min to max, both included. */
    public static int random(int min, int max) {
        if (max < min) {
            int t = min;
            min = max;
            max = t;
        }
        return min + random.nextInt(max - min + 1);
    }
}
