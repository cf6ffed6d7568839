import java.util.Random;

public class XorShiftRandom extends Random
{
   private long state;

   public XorShiftRandom()
   {
    super();
    setSeed(System.currentTimeMillis());
   }

   public XorShiftRandom(long seed)
   {
    super();
    setSeed(seed);
   }

   protected int next(int numberOfBits)
   {
    if (numberOfBits <= 0) 
      throw new IllegalArgumentException("FastRandom.nextInt() numberOfBits must be positive");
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
    this.state = seed;
   }

   public int nextInt(int n)
   {
    return Math.abs(nextInt() % n);
   }

   public double nextDouble()
   {
    long bits = ((long)next(26) << 27L) + (long)next(27);
    return (double)bits / 9007199254740992.0D;
   }

   public float nextFloat()
   {
    return (float)next(24) / 1.6777216E7F;
   } 
}
