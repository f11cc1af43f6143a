/*
 * Shows a text spinner while a stack of BackgroundWorker frames runs in turn. Frames are sized
 * with setFrameCount and pushed with addFrame. start launches a thread that cycles the spinner and
 * starts the last-added frame. Each popFrame drops the top frame and starts the one below it, so
 * frames run from last-added to first-added. The spinner thread and isRunning both stop once
 * frameCount reaches zero, and paint draws whichever spinner frame the thread last chose, centred
 * on the canvas.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Animator implements Runnable {
	/**
	 * Six frames of three text rows each; frameIndex picks one, wrapping from 5 back to 0.
	 */
	private static final String[][] SPINNER_FRAMES	= {
		{" ..", "*  .", "  ."},
		{" ..", ".  .", " * "},
		{" ..", ".   ", " .*"},
		{" . ", ".  *", " .."},
		{"  *", ".  .", " .."},
		{" *.", "   .", " .."}};
	
	private BackgroundWorker[] frames;
	private GameView screen;
	private Font font;
	private Thread thread;
	private int frameCount;
	private int frameIndex;

	public Animator(GameView parentScreen){
		screen = parentScreen;
		font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	}
	
	public final void setFrameCount(int count){
		frames = new BackgroundWorker[count];
		frameCount = 0;
	}
	
	public final void addFrame(BackgroundWorker newFrame){
		newFrame.setDispatcher(this);
		// setFrameCount must run first because it fixes the capacity; adding more frames than it
		// allowed overflows the array.
		frames[frameCount++] = newFrame;
	}
	
	public final void start(){
		if (thread == null){
			frameIndex = 0;
			thread = new Thread(this);
			thread.start();
			frames[frameCount - 1].start();
		}
	}
	
	public final void popFrame(){
		// When the count reaches zero, no frame is started and the spinner loop in run ends on its
		// next check.
		if (--frameCount > 0){
			frames[frameCount - 1].start();
		}
	}
	
	public final boolean isRunning(){
		return (frameCount > 0)? true : false;
	}
	
	public final void run(){
		long oldTime = System.currentTimeMillis();
		long elapsedTime;
		
		while (frameCount > 0){
			// Each pass sleeps 100 ms, so after the first pass the 50 ms threshold is always met
			// and the spinner moves one frame per pass.
			if ((elapsedTime = System.currentTimeMillis() - oldTime) >= 50){
				frameIndex++;
				if (frameIndex >= SPINNER_FRAMES.length){
					frameIndex = 0;
				}
				oldTime = System.currentTimeMillis();
			}
		    
			try {
				Thread.sleep(100);
			}
	        catch (Exception e){
	        	e.printStackTrace();
	        }
		}
	}
	
	public final void paint(ClipPainter g){
		// Drawing happens only when the canvas graphics exist; any exception is swallowed so a failed
		// frame does not kill the caller.
		Graphics graphics = g.canvasGraphics;
		if (graphics != null){
			try {
				// Set up graphics
				g.graphics = g.canvasGraphics;
				g.setRegion(0, 0, g.screen.canvasWidth, g.screen.canvasHeight);
				g.resetClip();
				g.fillClip(0);
				graphics.setFont(font);
				graphics.setColor(0xFFFFFF);
				
				// Render spinner
				g.drawAlignedLines(SPINNER_FRAMES[frameIndex], 0, (screen.canvasWidth >> 1), (byte) 4, (screen.canvasHeight >> 1), (byte) 4, (byte) 4);
			}
			catch (Exception e){
			}
		}
	}
}
