public final class SceneLoader extends Thread {
	private Thread worker;
	public final GameCanvas owner;

	public SceneLoader(final GameCanvas owner) {
		this.owner = owner;
		(this.worker = new Thread(this)).start();
	}

	public final void run() {
		// pendingState is read once the worker starts, so set it first.
		this.owner.initScene(GameCanvas.pendingState);
	}
}
