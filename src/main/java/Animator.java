import javax.microedition.lcdui.Graphics;

/**
* The Animator class handles the graphics for tile and symbol animation.
*/
public class Animator {	
	// Mode constants
	public static final int IDLE 	= 0;
	public static final int SHOWING = 1;
	public static final int WAITING 	= 2;
	public static final int MATCHED = 3;
	public static final int FLASHING = 4;
	public static final int FINISHED = 5;
	
	// Current state
	public int state 	= IDLE;
	
	// Animation counters and image selection
	public int frameTimer 	= 0;
	public int imageSet 	= 0;
	public int frame 		= 0;
	
	// Reference to the Canvas for playing sounds, etc.
	GameCanvas canvas;
	
	public Animator(GameCanvas c) {		
		canvas = c;
	}
	
	public void update() {
		if (state == IDLE) {
			frame 		= 0;
		}
		else if (state == SHOWING) {
			frame = -1;
			
			// Change state to waiting
			state = WAITING;
		}
		else if (state == WAITING) {
			frame = 0;
		}
		else if (state == MATCHED) {
			// A negative frame here plays the sound once and ends the animation.
			if (frame < 0) {
				frame = 0;

				// Play sound
				canvas.playSound(imageSet);
								
				// Change state
				state = FINISHED;
			}
		}
		else if (state == FLASHING) {
			if (frame < 0) {
				// Set frame number to the beginning of the flashing frames
				frame = 0;
				
				frameTimer = 0;
			}
			else if (frame >= 3) {
				// Flashing is over, set state to idle.
				state = IDLE;
			}
			else if (frame >= 0) {				
				frameTimer = frameTimer + 1;
				
				// Each frame holds for four updates, so frames 0 to 2 take twelve updates before
				// frame 3 returns to IDLE.
				if (frameTimer > 3) {
					frameTimer = 0;
					
					frame = frame + 1;
				}
			}			
		}
		else if (state == FINISHED) {	
			// do nothing
		}
	}
	
	public void paint(Graphics g, int x, int y) {
		if (state == IDLE) {
			// do nothing
		}
		else if (state == SHOWING) {
			if (frame >= 0 && frame <= 2) {
				g.drawImage(GameCanvas.tileAnimations[imageSet][frame], x, y, Graphics.TOP | Graphics.LEFT);
			}
		}
		else if (state == WAITING) {			
			g.drawImage(GameCanvas.tileImages[imageSet], x, y, Graphics.TOP | Graphics.LEFT);
		}
		else if (state == MATCHED) {
			if (frame >= 0 && frame <= 2) {				
				g.drawImage(GameCanvas.tileAnimations[imageSet][frame], x, y, Graphics.TOP | Graphics.LEFT);
			}
		}
		else if (state == FLASHING) {			
			if (frame >= 0 && frame <= 2) {				
				g.drawImage(GameCanvas.tileAnimations[imageSet][frame], x, y, Graphics.TOP | Graphics.LEFT);
			}
		}
		else if (state == FINISHED) {
			// do nothing
		}
	}	
}
