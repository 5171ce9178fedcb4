/**
 * Thread that runs a stored engine call or an engine dispatch asynchronously.
 */
public final class DispatchThread extends Thread {

	public int mode;

	private GameEngine primary;

	public GameEngine secondary;

	public DispatchThread(GameEngine engine) {
		primary = engine;
	}

	public DispatchThread(GameEngine engine, int type) {
		mode = -1;
		secondary = engine;
	}

	public final void run() {
		// Only the two-argument constructor sets mode to -1; the one-argument form leaves it 0 and
		// runs the stored call.
		if (mode != -1) {
			// Run the call stored on the primary engine
			GameEngine.getTask(primary).execute(GameEngine.getTaskName(primary),
					GameEngine.getTaskArgs(primary), GameEngine.getTaskFlags(primary));
			return;
		}

		GameEngine.dispatch(secondary);
	}

}
