/*
 * Three named constants for the client's update state.
 */
package unnamed;

public enum UpdateState {
	CURRENT, WEBCLIENT, UPDATING
}
