/**
 * Growable object array: add asks ensureCapacity for room before appending, get bounds-checks
 * against the element count, and clear empties the array while keeping its capacity.
 */
public final class ObjectVector
{

  private Object[] elementData;
  private int elementCount;
  private int capacityIncrement;

  public ObjectVector() { this(8, 0); }
  public ObjectVector(int initialCapacity,
                      int capacityIncrement)
  {
    if (initialCapacity < 0) {
      throw new IllegalArgumentException("Illegal Capacity: " +
                                         initialCapacity);
    }
    this.elementData = new Object[initialCapacity];
    this.capacityIncrement = capacityIncrement;
  }

  public int size() { return elementCount; }
  public Object get(int index)
  {
    checkIndex(index);
    return elementData[index];
  }
  public void add(Object element)
  {
    // Capacity is ensured before the write so the slot at elementCount exists in the array.
    ensureCapacity(elementCount + 1);
    elementData[elementCount++] = element;
  }
  public void clear()
  {
    // Slots are nulled so the array keeps no references past the count; the array length is
    // unchanged.
    for (int i = 0; i < elementCount; i++) { elementData[i] = null; } elementCount = 0;
  }

  public void ensureCapacity(int minCapacity)
  {
    int oldCapacity = elementData.length;
    if (minCapacity > oldCapacity) {
      Object[] oldData = elementData;
      // With capacityIncrement 0, capacity 8 and minCapacity 9, 8>>1 gives 4, so the check below
      // lifts it to 9.
      int newCapacity = (capacityIncrement > 0) ?
          (oldCapacity + capacityIncrement) : (oldCapacity >> 1);
      if (newCapacity < minCapacity) {
        newCapacity = minCapacity;
      }
      elementData = new Object[newCapacity];
      System.arraycopy(oldData, 0, elementData, 0, elementCount);
    }
  }

  private void checkIndex(int index)
  {
    // Checks against elementCount rather than the array length, so spare capacity slots are never
    // readable.
    if (index < 0 || index >= elementCount){
      throw new IndexOutOfBoundsException("Index: " + index + ", Size: " +
                                          elementCount);
    }
  }
}
