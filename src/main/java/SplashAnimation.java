/*
 * Splash item that draws a centered logo above a row of dots that grows and shrinks, driven by its
 * own thread. The first paint works out the dot count from the view width and starts the thread.
 * run then moves frame one step every 100 ms and repaints. stopAnimation ends the loop by clearing
 * the thread reference that run checks.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Экран с логотипом и анимацией
 */
public final class SplashAnimation extends BaseItem implements Runnable {
	
	/**Текущий кадр*/
	private int frame = 0;
	
	/**В какую сторону проигрывается анимация*/
	private boolean forward = true;
	
	/**Количество кадров*/
	private int frameCount = 10;
	
	/**Поток анимации*/
	private Thread animThread = null;
	
	/**
	 * Логотип
	 */
	private Image logo;
	
	/**
	 * If the logo fails to load, logo stays null and height keeps its default. paint then
	 * draws only the dots.
	 */
	public SplashAnimation() {
		super();
		
		try {
			Image image = Image.createImage("/logo.png");
			height = image.getHeight() + UiStyle.defaultFont.getHeight() + 6;
			logo = image;
		} catch (Exception ignored) {
			
		}
	}
	
	private void computeFrameCount() {
		int fontHeight = UiStyle.defaultFont.getHeight();
		// For example, view width 240 and font height 16 give (15 - 1) / 2 = 7.
		frameCount = ((parent.view.width / fontHeight) - 1) / 2;
		startAnimation();
	}
	
	public final void paint(Graphics g) {
		if (animThread == null) {
			// animThread is still null before the first paint, so this sizes the row and starts
			// the thread then. After stopAnimation it also starts a fresh thread.
			computeFrameCount();
		}
		int y = this.y + 2;
		if (logo != null) {
			int x = (parent.view.width - logo.getWidth()) / 2;
			g.drawImage(logo, x, y, Graphics.TOP | Graphics.LEFT);
			y += logo.getHeight() + 2;
		}
		g.setColor(0xff943f);
		int size = UiStyle.defaultFont.getHeight();
		int x = size;
		int step = size * 2;
		// Breaks after drawing dot number frame, so frame + 1 dots show, each one font height wide
		// and two heights apart.
		for (int i = 0; i <= frameCount; i++) {
			g.fillArc(x, y, size, size, 0, 360);
			x += step;
			if (i >= frame) {
				break;
			}
		}
	}
	
	private void startAnimation() {
		if (animThread == null) {
			animThread = new Thread(this);
			animThread.start();
		}
	}
	
	public final void stopAnimation() {
		animThread = null;
	}
	
	public final void run() {
		// Keeps looping only while this thread is the one stored in animThread, so setting the
		// field to null ends it.
		while (animThread == Thread.currentThread()) {
			if (forward) {
				frame++;
				// On reaching frameCount, frame steps back and the direction flips, so frame stays
				// within 0..frameCount-1.
				if (frame >= frameCount) {
					forward = !forward;
					frame--;
				}
			} else {
				frame--;
				if (frame <= 0) {
					forward = !forward;
				}
			}
			paintView();
			try {
				Thread.sleep(100L);
			} catch (Exception e) {
				break;
			}
		}
	}
	
}
