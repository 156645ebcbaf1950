public final class SceneLoader implements Runnable {
	public final GameCanvas owner;

	public SceneLoader(final GameCanvas owner) {
		this.owner = owner;
		new Thread(this).start();
	}

	public final void run() {
		// pendingState is read once the thread starts, so set it first.
		this.owner.initScene(GameCanvas.pendingState);
	}
}
