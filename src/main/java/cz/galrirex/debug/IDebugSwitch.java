package cz.galrirex.debug;

/**
 * Compile-time constants. With all of them false, every path guarded by them is disabled.
 */
public interface IDebugSwitch {

	/**
	 * Main debug switch
	 */
	static final boolean DEBUG = false;
	
	/**
	 * Asks for toggling the comixes unlocked state
	 */
	static final boolean DEBUG_ASK_COMIXES_UNLOCKED = false;
	
	/**
	 * Forces using reduced images version only
	 */
	static final boolean DEBUG_FORCE_LOW_IMGS = false;
	
}
