/**
 * The tables of one .bin sprite file, filled by GameCanvas.loadSpriteData.
 */
public final class SpriteData {
	public short[] partTable;
	public short[][] frameParts;
	public byte[][] clipRects;
	public byte[][] mirroredClipRects;
	public byte[][] altClipRects;
	public byte[][] mirroredAltClipRects;
	public byte[] sequenceLengths;
	public short[][] sequenceFrames;
}
