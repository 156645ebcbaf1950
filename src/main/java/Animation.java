/**
 * One running sprite animation, advanced by GameCanvas.drawAnimation.
 */
public final class Animation {
	/** resourceCache slots of the sprite's images, the .bin data slot last. */
	public int[] spriteId;
	/** The frame shown, the sequence, the step within it and the ticks spent on that step. */
	public int[] state = new int[4];
	public boolean looped;
	/** The step a sequence wraps back to; -1 wraps to its start. */
	public int loopFrame = -1;
	public int index;

	/** Starts on step 0 of sequence 0. */
	public Animation(final int[] spriteId) {
		this.spriteId = spriteId;
	}
}
