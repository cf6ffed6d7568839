/**
 * A link in an int-keyed chain: key, value and next entry.
 */
public class HashEntry
{
	int key;
	Object value;
	HashEntry next;
}
