/*
 * Pairs a log line's text with its display state, NORMAL by default.
 */
package main;

public class LogMessage {	
	String text = "";
	RebusManager.LogState state = RebusManager.LogState.NORMAL;
}
