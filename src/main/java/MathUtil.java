/*
 * Approximates arctangent in float with a rational polynomial that is accurate only on a small
 * interval, and folds every other argument into that interval with trigonometric identities; atan2
 * then extends atan to all four quadrants.
 */

public final class MathUtil
{
    private static float kernel(float x)
    {
        double x2 = (double)(x * x);

        // from 0 to PI/8
        return (float)(x * (((((x2 * 16.153640747070312 + 268.42547607421875) * x2 + 1153.029296875) * x2 + 1780.4063720703125) * x2 + 896.7859497070312) / (((((x2 + 58.95697021484375) * x2 + 536.265380859375) * x2 + 1666.7838134765625) * x2 + 2079.3349609375) * x2 + 896.7859497070312)));
    }

    private static float atan0(float x)
    {
        if(x < 0.41421357f) // less than tan(PI/8)
        {
            return kernel(x);
        }
        else if(x > 2.4142137f) // greater than tan(3PI/8)
        {
            return 1.5707964f - kernel(1/x);
        }

        // otherwise atan(x) = PI/4 + atan((x - 1)/(x + 1))
        return 0.7853982f + kernel((x - 1)/(x + 1));
    }

    public static float atan(float d)
    {
        return (d > 0) ? atan0(d) : -atan0(-d);
    }

    public static float atan2(float y, float x)
    {
        // This also holds when both arguments are zero, which therefore returns PI/2.
        if(y + x == y) // x is zero or negligible against y
        {
            return (y >= 0) ? 1.5707964f : -1.5707964f; // ±PI/2 
        }

        float r = atan(y/x);

        if(x < 0)
        {
            // Example: atan2(1, -1) gives r = -PI/4, which is moved up by PI to 3PI/4; results lie
            // in (-PI, PI].
            return (r <= 0) ? (float)(r + Math.PI) : (float)(r - Math.PI);
        }

        return r;
    }
}
