package cz.galrirex.debug;

/**
 * Base for debug menu entries. run() executes off the GUI thread, and getName() serves as both the
 * menu title and the lookup key.
 */
public abstract class DebugCommand implements Runnable {

	/**
	 * Allows the command to enable/disable itself based on the app state
	 * @return true if the command is available
	 */
	boolean allowed() {
		return true;
	}
	
	/**
	 * Called when the command should be prepared for a run (like reading proper UI state)
	 */
	void preRun() {}
	
	/**
	 * Called in the context of the GUI thread after the command has finished
	 */
	void postRun() {}
	
	/**
	 * A message to be displayed after the command has finished - can be null
	 * @return the message, or null for none
	 */
	String postMessage() {
		return "OK";
	}
	
	abstract String getName();
}
