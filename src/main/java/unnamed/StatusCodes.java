/*
 * Holds nine mutable static int fields, each equal to its name's number.
 */
package unnamed;

public final class StatusCodes {
	
	public static int ONE = 1, TWO = 2, THREE = 3, FOUR = 4, FIVE = 5, SIX = 6, SEVEN = 7, EIGHT = 8, NINE = 9;
}
