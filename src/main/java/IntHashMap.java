/**
 * Finds the value stored under an int key by clearing the key's sign bit and taking it modulo the
 * bucket count, 16 at creation. It then walks that bucket's chain and returns null when the key is
 * absent.
 */
public class IntHashMap {
	
	private HashEntry[] buckets = new HashEntry[16];
  
  public Object get(int key) 
   {
      int hashIndex = (key & 2147483647) % buckets.length;

      for (HashEntry entry = buckets[hashIndex]; entry != null; entry = entry.next)
      {
         if (entry.key == key)
         {
            return entry.value;
         }
      }
      return null;
   }

}
