/*
 * Shows a full-screen black splash with two centred images and hands control back to the midlet
 * through splashFinished, either on any key or once a positive timeout has passed since the canvas
 * was shown. A thread started from showNotify repaints and checks the timeout about every 100 ms,
 * and hideNotify stops it by clearing animThread. loadImages must run before the first paint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LogoSplashCanvas
extends Canvas
implements Runnable
{
	private Image		logo;
	private Image		logoMessage;

	private MobilePet	midlet			= null;

	/**
	 * Zero or negative turns the timeout off, so only a key press ends the splash.
	 */
	private long		timeoutMillis	= -1;
	private long		startTime		= 0;
	private Thread		animThread		= null;

	private	int			width, height;

	public LogoSplashCanvas(MobilePet 	midlet,
				   int			timeout,
				   int			width,
				   int			height
				   )
	{
		this.setFullScreenMode(true);
		this.midlet			= midlet;
		this.timeoutMillis	= timeout;
		this.width			= width;
		this.height			= height;
	}

	public final void loadImages() {
		try {
			this.logo		= Image.createImage("/handyx.png");
			this.logoMessage= Image.createImage("/handyx_msg.png");
		} catch(Exception e) {
		}
	}

	public final void paint(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0,0,width,height);

		// Centres both images as one block with a 20 px gap: a height of 208 with image heights
		// 100 and 20 gives ty = (208 - 140)/2 = 34, and the message lands at 154.
		int		ty	= (height - (logo.getHeight()+logoMessage.getHeight()+20))/2;
		g.drawImage(logo		,(width - logo.getWidth())/2		, ty, Graphics.TOP | Graphics.LEFT);

		ty		+= logo.getHeight() + 20;
		g.drawImage(logoMessage	,(width - logoMessage.getWidth())/2	, ty, Graphics.TOP | Graphics.LEFT);
	}

	private void startThread() {
        if (this.animThread == null)
        {
            // This runs on every fresh start, so hiding and showing the canvas again restarts the
            // timeout.
            this.startTime	= System.currentTimeMillis();
            this.animThread	= new Thread(this);
            this.animThread.start();
        }
    }

	public final void run() {
		try {
			Thread thisThread = Thread.currentThread();

			while (this.animThread == thisThread) {
				this.repaint();

				if(this.timeoutMillis > 0)
					if(((System.currentTimeMillis()-this.startTime)) > this.timeoutMillis) {
						if(midlet != null)
							midlet.splashFinished();

						this.animThread = null;
						break;
					}

                try {
					Thread.sleep(100);
                } catch (Exception ex) { }
            }
		} catch(Exception e) {
		}
    }

	public final void showNotify() {
		this.startThread();
	}

	public final void hideNotify() {
		this.animThread = null;
	}

	public final void keyPressed(int keyCode) {
		if(midlet != null)
			midlet.splashFinished();
	}
}
