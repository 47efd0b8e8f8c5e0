import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Animator {

	
	/** Tilesheet object **/
	public TileSheet sheet;

	/** Frame drawn instead of the sequence frame, -1 for none **/
	private int overrideFrame = -1;

	/** Sequence and frame information **/
	private int[] frameState = new int[4];
	
	/** Flag determining whether the animation has finished **/
	private boolean finished;

	/** Flag determining whether the sequence loops when it ends **/
	private boolean loops = true;

	/** Creates an empty Animator **/
	public Animator() {
	}

	/** Creates and links a new Animator for given parameters **/
	public Animator(TileSheet sheet, Image image) {
		this.sheet = sheet;
		// The image is set on the shared sheet, so every animator using that sheet draws with the
		// last image given.
		sheet.image = image;
	}

	/** Returns whether the sequence has reached its end **/
	public final boolean isFinished() {
		return finished;
	}

	/** Sets the sequence and resets it **/
	public final void setSequence(int sequence) {
		// frameState follows the layout of TileSheet.advance: [0] frame, [1] sequence, [2] step,
		// [3] ticks.
		frameState[1] = sequence;
		frameState[0] = frameState[3] = frameState[2] = 0;
		frameState[0] = sheet.getFrame(frameState[1], frameState[2]);
		finished = false;
		overrideFrame = -1;
		loops = true;
	}
	
	/** Progresses animation **/
	public final void step() {
		// Overwritten on each step, so it is true only on a step that passes the last entry.
		finished = sheet.advance(frameState, loops);
	}
	
	/** Draws animator at coordinates **/
	public final void draw(Graphics g, int x, int y,
			boolean ph, boolean pv) {
		int frame = overrideFrame == -1? frameState[0] : overrideFrame;
		sheet.drawFrame(g, sheet.image, x, y, frame, ph, pv);
	}

	/** Return current sequence **/
	public final int getSequence() { return frameState[1]; }
}
