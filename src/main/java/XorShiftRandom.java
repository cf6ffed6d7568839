/*
 * Random subclass whose generator is a 64-bit xorshift on one long state, with shifts 21, 35 and
 * 4. Every public draw comes from nextLong, and next(n) keeps its low n bits.
 */
import java.util.Random;

public class XorShiftRandom extends Random
{
   private long state;

   public XorShiftRandom()
   {
    super();
    // Random() has already set a seed of its own, unique to this instance: keep it in
    setSeed(this.state ^ System.currentTimeMillis());
   }

   public XorShiftRandom(long seed)
   {
    super();
    setSeed(seed);
   }

   protected int next(int numberOfBits)
   {
    if (numberOfBits <= 0) 
      throw new IllegalArgumentException("XorShiftRandom.next() numberOfBits must be positive");
    // For 32 bits the mask is 2^32-1 and the int cast keeps all of them.
    return (int)(nextLong() & (((long)1) << numberOfBits) - 1);
   }

   public int nextInt()
   {
    return (int)nextLong();
   }

   public long nextLong()
   {
    long value = this.state;
    value = value ^ value << 21;
    value = value ^ value >>> 35;
    value = value ^ value << 4;
    this.state = value;
    return value;
   }

   public void setSeed(long seed)
   {
    // a zero state would stay zero
    this.state = seed != 0 ? seed : 0x9E3779B97F4A7C15L;
   }

   public int nextInt(int n)
   {
    // The result lies in 0 to |n|-1 because the remainder's size is below |n|; an n of 0 throws
    // ArithmeticException.
    return Math.abs(nextInt() % n);
   }

   public double nextDouble()
   {
    // 26 plus 27 random bits make a 53-bit value, which division by 2^53 maps into [0, 1).
    long bits = ((long)next(26) << 27L) + next(27);
    return bits / 9007199254740992.0D;
   }

   public float nextFloat()
   {
    // 24 random bits divided by 2^24 give [0, 1).
    return next(24) / 1.6777216E7F;
   } 
}
