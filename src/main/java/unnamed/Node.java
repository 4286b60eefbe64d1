package unnamed;

/**
 * The base of cached entries such as FileEntry.
 */
public class Node {
}
