/*
 * Rotates banner images on a canvas and animates transitions between them. addBanner loads each
 * image through a MediaTracker into loadedBanners until maxLoadedBanners is reached, then starts a
 * RotationTimer whose showNext calls load further banners from the full list and evict the oldest.
 * startRotation needs setSize called first, since it sizes the back buffer from width and height,
 * and then starts run on its own thread, which alternates a crossfade or one of eleven sweep modes
 * with a hold for the shown banner's delay. Mouse clicks read the same indexes, images and link to
 * choose which page opens.
 */
import java.applet.Applet;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.net.URL;
import java.util.Vector;

////////////////////////////////////////////////////////////
//
// This class is used to rotate banner images and make
// transitions between them.
// 
////////////////////////////////////////////////////////////

public class BannerCanvas extends Canvas implements Runnable, MouseListener
{
	public int idleDelay; // Time to wait while no banner is loaded.
	/**
	 * currentIndex is a position in loadedBanners, the banner a transition leaves; loadedIndex is
	 * a position in banners, the last one loadBanner tried, which showNext advances from.
	 */
	public int currentIndex, loadedIndex;
	public int nextIndex; // The banner of nextImage, shown outside transitions.
	/**
	 * addBanner stops loading once loadedBanners reaches this size, and loadBanner evicts the
	 * oldest when a reload pushes the count past it.
	 */
	public int maxLoadedBanners = 10;
	/**
	 * Held in milliseconds; configure takes seconds and multiplies by 1000, so 30 becomes 30000.
	 */
	public int reloadPeriod = 1000 * 30;
	/**
	 * Milliseconds loadBanner waits on the tracker for each image.
	 */
	public int downloadTimeout = 1000 * 60;
	/**
	 * Milliseconds slept per one-pixel step of horizontal and quadrant moves; yScrollDelay covers
	 * vertical sweeps and Split Vertical, transformDelay each crossfade step.
	 */
	public int xScrollDelay = 5;
	public int yScrollDelay = 20;
	public int transformDelay = 10;
	/**
	 * Volatile because stopRotation sets it from the applet's thread while run polls it on the
	 * rotator thread.
	 */
	public volatile boolean stopped;
	public boolean randomSequence = false;

	// Stays true until a rotation between at least two banners has begun.
	// While true, a click opens the promo page.
	public boolean showingPromo = true;

	/**
	 * Set by setSize; the buffers, strip sizes and transition lengths all derive from these.
	 */
	public int width, height;

	public Applet applet;
	/**
	 * Every image is registered under ID 0 and removed once checked.
	 */
	public MediaTracker tracker;
	/**
	 * currentImage is the banner a transition leaves, nextImage the one it reveals and that paint
	 * keeps showing after it.
	 */
	public Image currentImage, nextImage;
	/**
	 * Link of the banner at nextIndex, set by run together with nextImage; clicks open it.
	 */
	public URL currentLink;
	/**
	 * backGraphics draws into buffer off screen, screenGraphics straight onto the canvas; sweeps
	 * compose each frame in the first and copy it with the second.
	 */
	public Graphics backGraphics, screenGraphics;

	/**
	 * Backs pixelImage through a MemoryImageSource, so crossfade writes blended pixels here and
	 * flushes pixelImage to show them.
	 */
	public int pixels[];
	public int nextPixels[];

	/**
	 * reloadTimer stays null until addBanner first finds memory full.
	 */
	public Thread rotatorThread;
	public RotationTimer reloadTimer;

	/**
	 * Grows only while the count is below maxLoadedBanners or through reloads, and loses its first
	 * element on eviction, so it stays oldest first.
	 */
	public Vector loadedBanners; // Banners that are loaded and ready for painting.
	public Vector banners;

	/**
	 * Only stores the applet and builds collections, cursors and tracker; sizes and pixel buffers
	 * come later from setSize.
	 */
	public BannerCanvas(Applet aroot)
	{
		super();
		applet = aroot;

		loadedBanners = new Vector();
		banners = new Vector();
		currentIndex = 0;
		// Four seconds, slept by run while nothing is loaded.
		idleDelay = 1000 * 4;
		setBackground(Color.white);
		handCursor = new Cursor(Cursor.HAND_CURSOR);
		defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
		tracker = new MediaTracker(this);
	}

	public Image buffer;
	/**
	 * Keeps the leaving image's pixels during crossfade, since pixels is overwritten every step.
	 */
	public int savedPixels[];
	public Image pixelImage;
	/**
	 * True while run plays a transition; paint then draws nothing, so repaints don't cover frames
	 * drawn straight to the screen.
	 */
	public boolean inTransition = false;
	/**
	 * Step count of the running transition, compared with transitionStep by mouseClicked to find
	 * the halfway point.
	 */
	public int transitionLength;
	public int transitionStep;
	public Cursor handCursor;
	public Cursor defaultCursor;

	public void startRotation()
	{
		// Needs setSize first; width and height start at 0.
		buffer = createImage(width, height);
		backGraphics = buffer.getGraphics();
		backGraphics.setColor(Color.white);
		screenGraphics = getGraphics();
		screenGraphics.setColor(Color.white);
		// Clicks are handled only once rotation has started.
		addMouseListener(this);
		rotatorThread = new Thread(this);
		rotatorThread.start();
	}

	public void setSize(int awidth, int aheight)
	{
		width = awidth;
		height = aheight;
		super.setSize(awidth, aheight);
		// Each array holds width * height ARGB ints row by row, e.g. 468 x 60 gives 28080.
		pixels = new int[awidth * aheight];
		nextPixels = new int[awidth * aheight];
		savedPixels = new int[awidth * aheight];
		pixelImage = createImage(new MemoryImageSource(awidth, aheight, pixels, 0, awidth));
	}

	public void configure(int reloadPeriod, int downloadTimeout, int maxLoadedBanners, boolean randomSequence)
	{
		// Seconds to milliseconds, e.g. DownloadTimeout 60 becomes 60000.
		this.reloadPeriod = 1000 * reloadPeriod;
		this.downloadTimeout = 1000 * downloadTimeout;
		this.maxLoadedBanners = maxLoadedBanners;
		this.randomSequence = randomSequence;
	}

	public void setScrollDelays(int xScrollDelayMilliseconds, int yScrollDelayMilliseconds, int transformDelayMilliseconds)
	{
		xScrollDelay = xScrollDelayMilliseconds;
		yScrollDelay = yScrollDelayMilliseconds;
		transformDelay = transformDelayMilliseconds;
	}

	public Dimension getPreferredSize()
	{
		return new Dimension(width, height);
	}

	public void showNext()
	{
		// Picks the index after the last banner that was tried, wrapping to 0 past the end of the
		// full banner list, so reload cycles through every configured banner even when only some
		// are kept in memory.
		int next = (loadedIndex == (banners.size() - 1)) ? 0 : (loadedIndex + 1);
		loadBanner(next);
	}

	public void loadBanner(int index)
	{
      Banner banner = (Banner) (banners.elementAt(index));
		// Registering with the tracker and waiting below is what brings the image in before it is
		// checked.
		Image image = applet.getImage(banner.imageUrl);

		tracker.addImage(image, 0);

		try
		{
			// A timeout without an error falls through, and the banner is still added below.
			tracker.waitForID(0, downloadTimeout);
		}
		catch (InterruptedException ignore)
		{
		}

		// Loaded or not, this banner counts as tried, so the next reload moves past it.
		loadedIndex = index;

		// Check to see if there was error retrieving image.
		if (tracker.isErrorID(0))
		{
			// A failed banner stays in banners, so later showNext cycles try it again.
			tracker.removeImage(image);
			return;
		}

		tracker.removeImage(image);

      Image imageInMem = null;
      try
      {
      	imageInMem = createImage(width, height);
      	Graphics imageInMemGraphics = imageInMem.getGraphics();

   		imageInMemGraphics.drawImage(image, 0, 0, applet); // Draw once off-screen; the copy itself is not kept.
      }
      catch(NullPointerException e)
      {
      }

		banner.setImage(image);

		// Appended as newest; evictOldest removes from the front.
		loadedBanners.addElement(banner);

		// E.g. with a limit of 10, the eleventh load evicts exactly one banner.
		if (loadedBanners.size() > maxLoadedBanners)
		{
			evictOldest();
		}
	}

	public void evictOldest()
	{
		// Dropping the image reference leaves the Banner in banners for a later reload.
		Banner oldest = (Banner) loadedBanners.elementAt(0);

		oldest.setImage(null);
		loadedBanners.removeElementAt(0);

		// Shifts currentIndex and nextIndex down so they still point at the same banners after
		// element 0 is removed; one that was at 0 wraps to the new last entry.
		if (currentIndex > 0)
			currentIndex--;
		else
			currentIndex = loadedBanners.size() - 1;
		if (nextIndex > 0)
			nextIndex--;
		else
			nextIndex = loadedBanners.size() - 1;
	}

	public void addBanner(URL aimageurl, URL alinkurl, int delay)
	{
		// Check to see if maximum number of banners exceeded.

		if (banners.size() == 20)
		{
			System.out.println("Can't add more banners - maximum number of banners in Acoola Free is 20.");
			return;
		}

		Banner banner = new Banner(aimageurl, alinkurl, delay);
		banners.addElement(banner);

		// Loads on the caller's thread, blocking up to downloadTimeout per banner.
		if (loadedBanners.size() < maxLoadedBanners)
		{
			// We have not exceeded maximum number of loaded banners.
			// So we can load that banner now.
			loadBanner(banners.size() - 1);

			// The first loaded banner is shown alone until the second becomes the next image, so a
			// rotation can start once two are loaded.
			if (loadedBanners.size() == 1)
				currentImage = nextImage = getBannerImage(0);

			if (loadedBanners.size() == 2)
			{
				// The first rotation then goes from banner 0 to banner 1.
				nextIndex = 1;
				nextImage = getBannerImage(1);
			}
		}
		else
		{
			// Maximum number of loaded images reached.
			// Start image reloading timer if it's not already started.

			if (reloadTimer == null)
			{
				// Created once; from then on showNext loads another banner every reloadPeriod,
				// e.g. every 30 seconds.
				reloadTimer = new RotationTimer(this, reloadPeriod);
				reloadTimer.start();
			}
		}
	}

	public void stopRotation()
	{
		// run exits after finishing its current transition or hold; cancel only sets a flag, so
		// the timer may call showNext once more after its current wait.
		stopped = true;
		if (reloadTimer != null)
			reloadTimer.cancel();
	}

	public void run()
	{
		// Reset here, so starting a new rotator thread after stopRotation runs again.
		stopped = false;
		while (!stopped)
		{
			if (loadedBanners.size() > 1)
			{
				// About three transitions in ten are crossfades.
				boolean doFade = (Math.random() < 0.3);
				transitionStep = 0;
				inTransition = true;
				if (doFade)
					crossfade();
				else
					playRandomTransition();
				inTransition = false;
			}

			if (loadedBanners.size() > 0)
			{
            // Holds for delay seconds: 25 passes of 40 ms each make one second, e.g. delay 20
            // gives 500 repaints over 20 seconds; the delay read is that of nextIndex, the banner
            // on screen.
            for (int i = 0; i < getBannerDelay() * 25; i++)
            {
   				pause(40);
               repaint();
            }
			}
			else
				pause(idleDelay);

			if (loadedBanners.size() > 1)
			{
            showingPromo = false;
				// The banner just shown is the one the next transition leaves.
				currentIndex = nextIndex;
				if (randomSequence)
				{
					do
					{
						// Draws again whenever the pick is the same Image object as the one on
						// screen, comparing by reference.
						nextIndex = (int) (Math.random() * loadedBanners.size());
						
						currentImage = nextImage;
						nextImage = getBannerImage(nextIndex);
						currentLink = getBannerLink(nextIndex);
					}
					while (nextImage == currentImage); // Make sure we don't show the same image twice in a row.
				}
				else
				{
					currentImage = nextImage;

					// Wraps to the start, e.g. with 3 loaded, currentIndex 2 gives nextIndex 0.
					if ((currentIndex + 1) >= loadedBanners.size())
					{
						nextIndex = 0;
						nextImage = getBannerImage(0);
						currentLink = getBannerLink(0);
					}
					else
					{
						nextIndex = currentIndex + 1;
						nextImage = getBannerImage(currentIndex + 1);
						currentLink = getBannerLink(currentIndex + 1);
					}
				}
			}
		}
	}

	public void paint(Graphics g)
	{
		// Until the first banner is loaded, display 'Loading...'.

		if (currentImage == null)
		{
			g.setFont(new Font("Serif", Font.BOLD, 18));
			g.drawString("Loading...", width / 2 - 40, height / 2);

			g.setFont(new Font("Serif", Font.PLAIN, 12));
			g.drawString("Click here to visit Example Software - custom programming company", width / 2 - 140, height / 2 + 25);

		}
		else if (!inTransition)
		{
      	// nextImage is the shown banner outside transitions; white fills any transparent pixels.
      	g.drawImage(nextImage, 0, 0, Color.white, null);
		}
	}

	public void update(Graphics g)
	{
		// Skips the default clear to background, so repaints every 40 ms don't flash white over
		// the banner.
		paint(g);
	}

	private void pause(long ms)
	{
		try
		{
			// An interrupt just ends the sleep early.
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
		}
	}

	private Image getBannerImage(int index)
	{
		return ((Banner) (loadedBanners.elementAt(index))).image;
	}

	private URL getBannerLink(int index)
	{
		return ((Banner) (loadedBanners.elementAt(index))).linkUrl;
	}

	private int getBannerDelay()
	{
		// Reads nextIndex, the banner on screen during the hold.
		return ((Banner) (loadedBanners.elementAt(nextIndex))).delay;
	}

	private Image[] splitImage(Image src, int numImages)
	{
		Image result[] = new Image[numImages];
		// Strips are width / numImages wide with the remainder going to the last, e.g. 468 in 5
		// gives four of 93 and one of 96; drawing src shifted left by w * i puts strip i at its
		// origin.
		int w = width / numImages;

		for (int i = 0; i < numImages; i++)
		{
			if (i != (numImages - 1))
				result[i] = createImage(w, height);
			else
				result[i] = createImage(width - w * (numImages - 1), height);
			result[i].getGraphics().drawImage(src, -w * i, 0, null);
		}

		return result;
	}

	private Image[] splitIntoQuadrants(Image src)
	{
		Image result[] = new Image[4];
		// Quadrants are ordered top-left, top-right, bottom-left, bottom-right, each width / 2 by
		// height / 2, e.g. 234 x 30 for 468 x 60; an odd size drops the last column or row.
		int w = width / 2;
		int h = height / 2;

		for (int i = 0; i <= 3; i++)
		{
			result[i] = createImage(w, h);
		}

		result[0].getGraphics().drawImage(src, 0, 0, null);
		result[1].getGraphics().drawImage(src, -w, 0, null);
		result[2].getGraphics().drawImage(src, 0, -h, null);
		result[3].getGraphics().drawImage(src, -w, -h, null);

		return result;
	}

	private void playRandomTransition()
	{
		boolean drawOld; // Should we draw old (currently visible) image?
		int mode;

		// n runs 0 to 21: even values also redraw the old image during sweeps, and n / 2 gives
		// modes 0 to 10.
		int n = (int) (Math.random() * 22);

		drawOld = ((n % 2) == 0);

		mode = n / 2;

		// transitionLength equals the loop count of the chosen mode.
		if ((mode == 0) || (mode == 1))
			transitionLength = width; // Sweep Left | Right
		else if ((mode == 2) || (mode == 3) || (mode == 10))
			transitionLength = height; // Sweep Up | Sweep Down | Split Vertical
		else if ((mode >= 4) && (mode <= 9))
			transitionLength = width / 2; // Split | Square Out | Circle Out | Sweep X | Sweep Y

		// Seeds the buffer with the leaving image; with drawOld false the sweeps slide the new
		// image over this still copy instead of pushing the old one out.
		backGraphics.drawImage(currentImage, 0, 0, null);

		if (mode == 0) // Sweep left
		{
			for (int i = 1; i <= width; i++)
			{
				if (drawOld)
					backGraphics.drawImage(currentImage, -i, 0, null);
				// At step i the new image's left edge is at width - i, so at i = width it covers
				// the canvas.
				backGraphics.drawImage(nextImage, width - i, 0, null);
				screenGraphics.drawImage(buffer, 0, 0, null);

				transitionStep = i;
				pause(xScrollDelay);
			}

			return;
		}

		if (mode == 1) // Sweep right
		{
			for (int i = 1; i <= width; i++)
			{
				if (drawOld)
					backGraphics.drawImage(currentImage, i, 0, null);
				backGraphics.drawImage(nextImage, -width + i, 0, null);
				screenGraphics.drawImage(buffer, 0, 0, null);

				transitionStep = i;
				pause(xScrollDelay);
			}

			return;
		}

		if (mode == 2) // Up
		{
			for (int i = 1; i <= height; i++)
			{
				if (drawOld)
					backGraphics.drawImage(currentImage, 0, -i, null);
				backGraphics.drawImage(nextImage, 0, height - i, null);
				screenGraphics.drawImage(buffer, 0, 0, null);

				transitionStep = i;
				pause(yScrollDelay);
			}

			return;
		}

		if (mode == 3) // Down
		{
			for (int i = 1; i <= height; i++)
			{
				if (drawOld)
					backGraphics.drawImage(currentImage, 0, i, null);
				backGraphics.drawImage(nextImage, 0, -height + i, null);
				screenGraphics.drawImage(buffer, 0, 0, null);

				transitionStep = i;
				pause(yScrollDelay);
			}

			return;
		}

		if (mode == 4) // XSplit out
		{
			int maxMoveX = transitionLength;
			Image workImages[] = splitImage(nextImage, 2);

			for (int i = 1; i <= maxMoveX; i++)
			{
				// The halves of the next image slide in from both sides and meet at the middle
				// when i reaches width / 2.
				backGraphics.drawImage(workImages[0], -maxMoveX + i, 0, null);
				backGraphics.drawImage(workImages[1], +width - i, 0, null);
				screenGraphics.drawImage(buffer, 0, 0, null);

				transitionStep = i;
				pause(xScrollDelay);
			}

			return;
		}

		if (mode == 5) // XSplit in
		{
			int maxMoveX = transitionLength;
			// The halves of the leaving image slide apart over the arriving image, which is
			// redrawn each step.
			Image workImages[] = splitImage(currentImage, 2);

			for (int i = 1; i <= maxMoveX; i++)
			{
				backGraphics.drawImage(nextImage, 0, 0, null);
				backGraphics.drawImage(workImages[0], 0 - i, 0, null);
				backGraphics.drawImage(workImages[1], maxMoveX + i, 0, null);
				screenGraphics.drawImage(buffer, 0, 0, null);

				transitionStep = i;
				pause(xScrollDelay);
			}

			return;
		}

		if (mode == 6) // Square out
		{

			int maxMoveX = transitionLength;
			int maxMoveY = height / 2;

			Image workImages[] = splitIntoQuadrants(nextImage);

			// yPos gains maxMoveY / maxMoveX per step so the vertical offset reaches maxMoveY just
			// as the horizontal one reaches maxMoveX, e.g. 30 / 234, about 0.128 per step,
			// rounding to 30 at step 234.
			double yPos = (double) maxMoveY / maxMoveX;
			double spdRateY = yPos;

			for (int i = 1; i <= maxMoveX; i++)
			{
				int yStepCount = (int) Math.round(yPos);

				// The four quadrants of the next image move in diagonally from the corners.
				backGraphics.drawImage(workImages[0], -maxMoveX + i, -maxMoveY + yStepCount, null);
				backGraphics.drawImage(workImages[1], +width - i, -maxMoveY + yStepCount, null);
				backGraphics.drawImage(workImages[2], -maxMoveX + i, height - yStepCount, null);
				backGraphics.drawImage(workImages[3], +width - i, height - yStepCount, null);

				screenGraphics.drawImage(buffer, 0, 0, null);

				transitionStep = i;
				pause(xScrollDelay);
				yPos = yPos + spdRateY;
			}
			return;
		}

		if (mode == 7) // Circle out
		{

			int maxMoveX = transitionLength;
			int maxMoveY = height / 2;

			Image workImages[] = splitIntoQuadrants(currentImage);

			double yPos = (double) maxMoveY / maxMoveX;
			double spdRateY = yPos;

			for (int i = 1; i <= maxMoveX; i++)
			{
				int yStepCount = (int) Math.round(yPos);

				backGraphics.drawImage(nextImage, 0, 0, null);
				// The four quadrants of the leaving image move out diagonally, uncovering the next
				// image.
				backGraphics.drawImage(workImages[0], -i, -yStepCount, null);
				backGraphics.drawImage(workImages[1], maxMoveX + i, -yStepCount, null);
				backGraphics.drawImage(workImages[2], -i, maxMoveY + yStepCount, null);
				backGraphics.drawImage(workImages[3], maxMoveX + i, maxMoveY + yStepCount, null);

				screenGraphics.drawImage(buffer, 0, 0, null);

				transitionStep = i;
				pause(xScrollDelay);
				yPos = yPos + spdRateY;
			}

			return;
		}

		if (mode == 8) // Sweep x
		{
			int maxMoveX = transitionLength;
			int maxMoveY = height / 2;

			Image workImages[] = splitIntoQuadrants(nextImage);

			double yPos = (double) maxMoveY / maxMoveX;
			double spdRateY = yPos;

			for (int i = 1; i <= maxMoveX; i++)
			{
				int yStepCount = (int) Math.round(yPos);

				// Quadrant 0 slides in from the left, 1 down from the top, 2 up from the bottom
				// and 3 in from the right.
				backGraphics.drawImage(workImages[0], -maxMoveX + i, 0, null);
				backGraphics.drawImage(workImages[1], maxMoveX, -maxMoveY + yStepCount, null);
				backGraphics.drawImage(workImages[2], 0, height - yStepCount, null);
				backGraphics.drawImage(workImages[3], width - i, +maxMoveY, null);

				screenGraphics.drawImage(buffer, 0, 0, null);

				transitionStep = i;
				pause(xScrollDelay);
				yPos = yPos + spdRateY;
			}

			return;
		}

		if (mode == 9) // Sweep y
		{
			int maxMoveX = transitionLength;
			int maxMoveY = height / 2;

			Image workImages[] = splitIntoQuadrants(currentImage);

			double yPos = (double) maxMoveY / maxMoveX;
			double spdRateY = yPos;

			for (int i = 1; i <= maxMoveX; i++)
			{
				int yStepCount = (int) Math.round(yPos);

				backGraphics.drawImage(nextImage, 0, 0, null);
				// The leaving quadrants exit the same four ways in reverse: left, up, down and
				// right.
				backGraphics.drawImage(workImages[0], -i, 0, null);
				backGraphics.drawImage(workImages[1], maxMoveX, -yStepCount, null);
				backGraphics.drawImage(workImages[2], 0, maxMoveY + yStepCount, null);
				backGraphics.drawImage(workImages[3], maxMoveX + i, +maxMoveY, null);

				screenGraphics.drawImage(buffer, 0, 0, null);

				transitionStep = i;
				pause(xScrollDelay);
				yPos = yPos + spdRateY;
			}

			return;
		}

		if (mode == 10) // Split Vertical
		{
			// Yields 2 to 6 strips.
			int numSplits = 2 + (int) (Math.random() * 5); // Number of splitted images is random.

			int w = width / numSplits;
			Image workImages[] = splitImage(nextImage, numSplits);
			boolean drawDown = false;
			for (int i = 1; i <= height; i++)
			{
				// Reset for each row, so strip 0 always rises from below and the strips alternate,
				// all reaching row 0 when i equals height.
				drawDown = false;

				for (int j = 0; j < numSplits; j++)
				{
					if (drawDown)
					{
						backGraphics.drawImage(workImages[j], w * j, i - height, null);
					}
					else
					{
						backGraphics.drawImage(workImages[j], w * j, height - i, null);
					}
					drawDown = !drawDown;
				}

				screenGraphics.drawImage(buffer, 0, 0, null);

				transitionStep = i;
				pause(yScrollDelay);
			}

			return;
		}
	}

	private void crossfade()
	{
		// Both grabbers copy full images as default RGB ints, the leaving one into pixels and the
		// arriving one into nextPixels.
		PixelGrabber currentGrabber = new PixelGrabber(currentImage.getSource(), 0, 0, width, height, pixels, 0, width);

		PixelGrabber nextGrabber = new PixelGrabber(nextImage.getSource(), 0, 0, width, height, nextPixels, 0, width);

		try
		{
			currentGrabber.grabPixels();
			nextGrabber.grabPixels();
			pixelImage.flush();
		}
		catch (InterruptedException e)
		{
		}

		System.arraycopy(pixels, 0, savedPixels, 0, width * height);

		int fadeSteps = 50;
		transitionLength = fadeSteps;

		for (int i = 1; i <= fadeSteps; i++)
		{
			double pos = (double) i / fadeSteps;

			for (int j = 0; j < (width * height); j++)
			{
				int curPixel = savedPixels[j];
				int nextPixel = nextPixels[j];

				// Blends each channel linearly and forces full alpha; the masks drop fractional
				// spill into lower channels, e.g. at pos 0.5 a red of 0xFF against 0x00 gives
				// 0x7F8000, masked to 0x7F0000.
				pixels[j] = 0xFF000000

					| (int) ((1 - pos) * (curPixel & 0x00FF0000) + (pos) * (nextPixel & 0x00FF0000)) & 0x00FF0000

					| (int) ((1 - pos) * (curPixel & 0x0000FF00) + (pos) * (nextPixel & 0x0000FF00)) & 0x0000FF00

					| (int) ((1 - pos) * (curPixel & 0x000000FF) + (pos) * (nextPixel & 0x000000FF)) & 0x000000FF;

			}

			// Flushing makes the next draw rebuild pixelImage from the updated array.
			pixelImage.flush();
			screenGraphics.drawImage(pixelImage, 0, 0, width, height, null);

			transitionStep = i;
			pause(transformDelay);
		}

		// Leaves the back buffer holding the new image, as the sweep modes do.
		backGraphics.drawImage(nextImage, 0, 0, null);
	}

	public void mouseReleased(MouseEvent e)
	{
	}

	public void mousePressed(MouseEvent e)
	{
	}

	public void mouseClicked(MouseEvent e)
	{
      // Until a rotation has begun, clicks open a fixed page instead of a banner link.
      if (showingPromo)
      {
         try
         {
         	applet.getAppletContext().showDocument(new URL("http://www.examplesoftware.example"), "_blank");
         }
         catch(Exception ignore)
         {
         }
         return;
      }

		if (loadedBanners.size() == 0)
			return;

		if (inTransition)
		{
			// In the first half of a transition the leaving banner's link opens, afterwards the
			// arriving one's, e.g. a 468-step sweep switches at step 234.
			if (transitionStep < (transitionLength / 2))
				applet.getAppletContext().showDocument(getBannerLink(currentIndex), "_blank");
			else
				applet.getAppletContext().showDocument(currentLink, "_blank");
		}
		else
		{
			applet.getAppletContext().showDocument(currentLink, "_blank");
		}
	}

	public void mouseEntered(MouseEvent e)
	{
		// The hand cursor marks the whole canvas as clickable.
		setCursor(handCursor);
	}

	public void mouseExited(MouseEvent e)
	{
		setCursor(defaultCursor);
	}
}
