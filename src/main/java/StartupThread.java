/**
 * Thread whose run passes its MRMA owner to MRMA.runStartup, so that work runs off the calling
 * thread once start is called.
 */
public final class StartupThread extends Thread {	
	private final MRMA owner;

	public StartupThread(MRMA owner) {
		this.owner = owner;
	}
	public final void run() {
		MRMA.runStartup(owner);
	}
}
