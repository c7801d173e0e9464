/*
 * JUnit tests that run the Acoola applet the way a browser host would and check its banner
 * rotation, parameters, clicks and loading. A Host stub answers getParameter from a Properties
 * table and serves a temporary folder as both code base and document base. It also records every
 * showDocument call. Helpers write solid-colour PNGs and a banners.txt file into that folder
 * before launch, and launch builds the applet, puts it in a Frame and can start it. Tests observe
 * the result by sampling a screen pixel with Robot and by reading the canvas's fields, and the
 * @After close stops the applet, waits for its rotator and disposes the frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Takes the host's part only: answers parameters, serves a code base in a temporary folder,
 * loads images and records showDocument, with the applet in a Frame on the (Xvfb) display.
 */
public class AcoolaTest
{
	/**
	 * Each pair differs by at least 250 in summed channel difference (green to blue: 0+110+140),
	 * so a pixel within shown()'s threshold of 30 matches at most one colour.
	 */
	static final Color RED = new Color(200, 30, 30), GREEN = new Color(30, 170, 60), BLUE = new Color(30, 60, 200);

	/**
	 * A fresh folder for each test, holding the images and banners.txt that the Host serves as
	 * code base.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Names never set here come back as null from getParameter.
	 */
	Properties params = new Properties();
	/**
	 * One "url target" string per showDocument call, in call order.
	 */
	Vector opened = new Vector();
	Acoola applet;
	Frame frame;

	/**
	 * Acts as both stub and context, so getAppletContext returns the same object.
	 */
	class Host implements AppletStub, AppletContext
	{
		public boolean isActive() { return true; }
		/**
		 * Relative links resolve against the temporary folder, as the banner-file tests expect for
		 * green.html.
		 */
		public URL getDocumentBase() { return getCodeBase(); }
		public URL getCodeBase()
		{
			try
			{
				// The folder exists, so its file: URL ends in a slash and relative names such as
				// red.png resolve inside it.
				return folder.getRoot().toURI().toURL();
			}
			catch (Exception e)
			{
				// The interface method can't throw checked exceptions, so the URL error is
				// wrapped.
				throw new RuntimeException(e);
			}
		}
		public String getParameter(String aname) { return params.getProperty(aname); }
		public AppletContext getAppletContext() { return this; }
		public void appletResize(int awidth, int aheight) { }
		public AudioClip getAudioClip(URL aurl) { return null; }
		/**
		 * Unlike the other context services, images are really loaded from the given URL.
		 */
		public Image getImage(URL aurl) { return Toolkit.getDefaultToolkit().createImage(aurl); }
		public Applet getApplet(String aname) { return null; }
		public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
		/**
		 * Delegates with "_self" so both forms are recorded the same way.
		 */
		public void showDocument(URL aurl) { showDocument(aurl, "_self"); }
		public void showDocument(URL aurl, String atarget) { opened.addElement(aurl + " " + atarget); }
		public void showStatus(String astatus) { }
		public void setStream(String akey, InputStream astream) { }
		public InputStream getStream(String akey) { return null; }
		public Iterator<String> getStreamKeys() { return null; }
	}

	void image(String aname, Color acolor) throws Exception
	{
		// 468 by 60, the size the first test expects for the canvas bounds.
		BufferedImage image = new BufferedImage(468, 60, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(acolor);
		g.fillRect(0, 0, 468, 60);
		ImageIO.write(image, "png", new File(folder.getRoot(), aname));
	}

	void bannerFile(String alines) throws Exception
	{
		// Overwrites any earlier file, with one "image link [delay]" entry per line.
		Files.write(new File(folder.getRoot(), "banners.txt").toPath(), alines.getBytes());
	}

	void param(String aname, Object avalue)
	{
		// Numbers are stored as text, just as HTML parameters arrive: 0 becomes "0".
		params.setProperty(aname, String.valueOf(avalue));
	}

	/** Fast transitions, so the tests see several in a few seconds. */
	void fast()
	{
		param("XScrollDelay", 0);
		param("YScrollDelay", 0);
		param("TransformDelay", 0);
	}

	/** Does what the host does: init, show the window, start. */
	void launch(boolean astart) throws Exception
	{
		// The stub must be set before init, because init reads its parameters through it.
		applet = new Acoola();
		applet.setStub(new Host());
		applet.init();
		frame = new Frame();
		frame.add(applet);
		frame.pack();
		frame.setVisible(true);
		// Lets the frame reach the screen before start, pixel reads or getLocationOnScreen.
		new Robot().waitForIdle();
		if (astart)
			applet.start();
	}

	@After
	public void close() throws Exception
	{
		// Nothing to close when the test failed before launch.
		if (applet == null)
			return;
		applet.stop();
		// The join is bounded at ten seconds; tests that relaunch call close themselves, and
		// @After then closes the last applet.
		if (applet.canvas.rotatorThread != null)
			applet.canvas.rotatorThread.join(10000);
		frame.dispose();
	}

	/** The banner colour on screen, at the canvas's top left corner, outside a transition, or null. */
	Color shown() throws Exception
	{
		Point p = applet.canvas.getLocationOnScreen();
		// The pixel is read first, and any sample taken while the canvas reports a transition is
		// discarded.
		Color c = new Robot().getPixelColor(p.x + 5, p.y + 5);
		if (applet.canvas.inTransition)
			return null;
		Color[] colors = { RED, GREEN, BLUE };
		// A match needs a summed channel difference under 30: (205,28,33) against RED gives
		// 5+2+3=10, so RED.
		for (int i = 0; i < colors.length; i++)
			if (Math.abs(c.getRed() - colors[i].getRed()) + Math.abs(c.getGreen() - colors[i].getGreen()) + Math.abs(c.getBlue() - colors[i].getBlue()) < 30)
				return colors[i];
		return null;
	}

	/** The colours shown outside transitions within the given seconds. */
	Vector seen(double aseconds) throws Exception
	{
		Vector seen = new Vector();
		long end = System.currentTimeMillis() + (long) (aseconds * 1000);
		while (System.currentTimeMillis() < end)
		{
			Color c = shown();
			// Distinct colours in the order first seen; shown() returns the constants, so contains
			// finds repeats.
			if (c != null && !seen.contains(c))
				seen.addElement(c);
			Thread.sleep(50);
		}
		return seen;
	}

	/** Two banners, red and green, with their own delays. */
	void twoBanners(int ared, int agreen) throws Exception
	{
		image("red.png", RED);
		image("green.png", GREEN);
		bannerFile("red.png https://example.org/red " + ared + "\ngreen.png https://example.org/green " + agreen + "\n");
	}

	/** Red, green and blue, with the reload timer bringing in the one not held. */
	void threeBannersTwoInMemory() throws Exception
	{
		// Also writes the red and green images; the banner file it writes is replaced two lines
		// below.
		twoBanners(1, 1);
		image("blue.png", BLUE);
		bannerFile("red.png r 1\ngreen.png g 1\nblue.png b 1\n");
		fast();
		// Only two of the three are held at once, and the reload timer runs every second.
		param("MaximumLoadedBanners", 2);
		param("BannerReloadPeriod", 1);
	}

	void click(int aid)
	{
		// Clicks at (100, 30) inside the canvas with no modifiers and click count 1, sent straight
		// to the canvas without moving the real mouse.
		applet.canvas.dispatchEvent(new MouseEvent(applet.canvas, aid, System.currentTimeMillis(), 0, 100, 30, 1, false));
	}

	String link(Color acolor)
	{
		// Any colour but RED maps to green, which fits the two-banner tests that call it.
		return "https://example.org/" + (acolor == RED ? "red" : "green") + " _blank";
	}

	@Test
	public void startShowsBannersAndStopEndsRotationAndReloadTimer() throws Exception
	{
		threeBannersTwoInMemory();
		launch(true);
		assertEquals(new Rectangle(0, 0, 468, 60), applet.canvas.getBounds());
		// Eight seconds is ample for at least one steady banner.
		assertFalse(seen(8).isEmpty());

		applet.stop();
		applet.canvas.rotatorThread.join(10000);
		applet.canvas.reloadTimer.join(10000);
		assertFalse(applet.canvas.rotatorThread.isAlive());
		assertFalse(applet.canvas.reloadTimer.isAlive());
	}

	@Test
	public void parametersConfigureTheCanvasAndBadValuesTakeDefaults() throws Exception
	{
		// Expected: yScrollDelay unset gives 20, "fast" falls back to 10, seconds become
		// milliseconds (5 to 5000, 9 to 9000), 1 means true, and "x" leaves the default delay at
		// 20.
		param("XScrollDelay", 7);
		param("TransformDelay", "fast");
		param("BannerReloadPeriod", 5);
		param("DownloadTimeout", 9);
		param("MaximumLoadedBanners", 2);
		param("RandomSequence", 1);
		param("DefaultDelay", "x");
		launch(false);
		BannerCanvas c = applet.canvas;
		assertEquals(7, c.xScrollDelay);
		assertEquals(20, c.yScrollDelay);
		assertEquals(10, c.transformDelay);
		assertEquals(5000, c.reloadPeriod);
		assertEquals(9000, c.downloadTimeout);
		assertEquals(2, c.maxLoadedBanners);
		assertTrue(c.randomSequence);
		assertEquals(20, Acoola.defaultDelay);
	}

	@Test
	public void bannerFileResolvesUrlsAndSkipsLinesWithoutTwoUrls() throws Exception
	{
		File other = folder.newFolder("other");
		String absolute = new File(other, "far.png").toURI().toURL().toString();
		// The line without a delay and the one with "soon" take DefaultDelay 7, "lonely.png" has
		// no link and is skipped, and the blank line adds nothing, leaving three banners.
		bannerFile("red.png https://example.org/red 3\ngreen.png green.html\n" + absolute + " far.html soon\nlonely.png\n\n");
		param("DefaultDelay", 7);
		launch(true);
		Vector banners = applet.canvas.banners;
		assertEquals(3, banners.size());
		URL base = folder.getRoot().toURI().toURL();
		Banner red = (Banner) banners.elementAt(0), green = (Banner) banners.elementAt(1), far = (Banner) banners.elementAt(2);
		assertEquals(new URL(base, "red.png"), red.imageUrl);
		assertEquals(new URL("https://example.org/red"), red.linkUrl);
		assertEquals(3, red.delay);
		assertEquals(new URL(base, "green.html"), green.linkUrl);
		assertEquals(7, green.delay);
		assertEquals(new URL(absolute), far.imageUrl);
		assertEquals(7, far.delay);
	}

	@Test
	public void withoutBannerFileParametersListBannersUpToTheFirstGap() throws Exception
	{
		// image3 has no link, so the list stops there and image4 is ignored even though it is
		// complete.
		param("image1", "red.png");
		param("link1", "https://example.org/red");
		param("delay1", 2);
		param("image2", "green.png");
		param("link2", "green.html");
		param("image3", "blue.png");
		param("image4", "red.png");
		param("link4", "four.html");
		param("DefaultDelay", 6);
		launch(true);
		Vector banners = applet.canvas.banners;
		assertEquals(2, banners.size());
		assertEquals(2, ((Banner) banners.elementAt(0)).delay);
		assertEquals(new URL(folder.getRoot().toURI().toURL(), "green.html"), ((Banner) banners.elementAt(1)).linkUrl);
		assertEquals(6, ((Banner) banners.elementAt(1)).delay);
	}

	@Test
	public void singleBannerIsShown() throws Exception
	{
		image("red.png", RED);
		bannerFile("red.png https://example.org/red 1\n");
		launch(true);
		assertEquals(Collections.singletonList(RED), seen(6));
		// With one banner there is no transition at all.
		assertEquals(0, applet.canvas.transitionLength);
	}

	/** Fails when a banner waits another's delay: red 1 s, green 2 s, in order and at random. */
	@Test
	public void eachBannerStaysForItsOwnDelay() throws Exception
	{
		// Runs once in order and once at random, with fresh files and a new applet each round.
		for (int random = 0; random <= 1; random++)
		{
			twoBanners(1, 2);
			fast();
			param("RandomSequence", random);
			launch(true);

			// Steady runs between two transitions, timed per colour.
			long[] total = new long[2];
			int[] runs = new int[2];
			Color run = null;
			long runStart = 0;
			boolean afterTransition = false;
			long end = System.currentTimeMillis() + 16000;
			// Stops once each colour has two timed runs, or after sixteen seconds.
			while (System.currentTimeMillis() < end && (runs[0] < 2 || runs[1] < 2))
			{
				Color c = shown();
				long now = System.currentTimeMillis();
				if (applet.canvas.inTransition)
				{
					if (run != null && afterTransition)
					{
						total[run == RED ? 0 : 1] += now - runStart;
						runs[run == RED ? 0 : 1]++;
					}
					run = null;
					afterTransition = true;
				}
				else if (c != null && c != run)
				{
					run = c;
					runStart = now;
				}
				Thread.sleep(10);
			}
			assertTrue("random=" + random, runs[0] > 0 && runs[1] > 0);
			// Milliseconds per run, using integer division, then seconds: red totalling 2200 over
			// 2 runs gives 1.1.
			double red = total[0] / runs[0] / 1000.0, green = total[1] / runs[1] / 1000.0;
			// Green stays 2 s and red 1 s, so the ratio should be near 2; with red at 1.1 s, green
			// must exceed 1.54 s.
			assertTrue("random=" + random + " red " + red + " s, green " + green + " s", green > red * 1.4);
			close();
		}
	}

	@Test
	public void clicksOpenPromoThenTheBannerLeftOrShownAndCursorIsAHand() throws Exception
	{
		twoBanners(1, 1);
		param("RandomSequence", 1);
		// Slow transitions leave time to click within the first quarter of one.
		param("XScrollDelay", 5);
		param("YScrollDelay", 30);
		param("TransformDelay", 40);
		launch(true);

		// The first click, before any transition, opens the fixed promo link.
		click(MouseEvent.MOUSE_CLICKED);
		assertEquals("http://www.examplesoftware.example _blank", opened.lastElement());

		// In the second transition's first half, then after it.
		int transitions = 0;
		boolean wasInTransition = false;
		Color before = null;
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end)
		{
			BannerCanvas c = applet.canvas;
			if (c.inTransition && !wasInTransition)
				transitions++;
			wasInTransition = c.inTransition;
			// A click early in the second transition, made only once, must open the banner being
			// left.
			if (transitions == 2 && c.inTransition && c.transitionStep < c.transitionLength / 4 && opened.size() == 1)
			{
				click(MouseEvent.MOUSE_CLICKED);
				assertEquals(link(before), opened.lastElement());
			}
			Color shown = shown();
			if (shown != null)
			{
				// The first new colour after that transition must open its own link, and the loop
				// ends.
				if (opened.size() == 2 && transitions == 2 && shown != before)
				{
					click(MouseEvent.MOUSE_CLICKED);
					assertEquals(link(shown), opened.lastElement());
					break;
				}
				before = shown;
			}
			Thread.sleep(2);
		}
		// Promo, the banner left, and the banner shown.
		assertEquals(3, opened.size());

		click(MouseEvent.MOUSE_ENTERED);
		assertEquals(Cursor.HAND_CURSOR, applet.canvas.getCursor().getType());
		click(MouseEvent.MOUSE_EXITED);
		assertEquals(Cursor.DEFAULT_CURSOR, applet.canvas.getCursor().getType());
	}

	@Test
	public void memoryCapReloadsEveryBannerInTurnUnlessPeriodIsZero() throws Exception
	{
		threeBannersTwoInMemory();
		launch(true);
		// With a cap of two, the third banner has no image at start.
		assertNull(((Banner) applet.canvas.banners.elementAt(2)).image);
		// Within sixteen seconds the reload timer brings blue in, so all three colours appear.
		assertEquals(3, seen(16).size());
		// The cap still holds after reloads.
		assertEquals(2, applet.canvas.loadedBanners.size());
		close();

		// Same files and parameters, only the reload period set to zero.
		param("BannerReloadPeriod", 0);
		launch(true);
		// Well past the one-second period used before, yet blue is never loaded.
		Thread.sleep(2500);
		assertNull(((Banner) applet.canvas.banners.elementAt(2)).image);
	}

	@Test
	public void loadingShowsUntilABannerLoadsAndFailedImagesAreSkipped() throws Exception
	{
		twoBanners(1, 1);
		// missing.png has no file behind it.
		bannerFile("missing.png m 1\nred.png r 1\ngreen.png g 1\n");
		fast();
		// Not started, so the canvas is still in its loading state.
		launch(false);
		Point p = applet.canvas.getLocationOnScreen();
		BufferedImage loading = new Robot().createScreenCapture(new Rectangle(p.x, p.y, 468, 60));
		int dark = 0;
		// Counts pixels whose blue channel is under 100 as drawn text.
		for (int x = 0; x < 468; x++)
			for (int y = 0; y < 60; y++)
				if ((loading.getRGB(x, y) & 0xFF) < 100)
					dark++;
		assertTrue("text pixels: " + dark, dark > 100);

		applet.start();
		// The missing banner still counts in the list, but only two load and only red and green
		// are ever shown.
		assertEquals(3, applet.canvas.banners.size());
		assertEquals(2, applet.canvas.loadedBanners.size());
		assertEquals(2, seen(10).size());
	}

	@Test
	public void twentyFirstBannerIsRefused() throws Exception
	{
		image("red.png", RED);
		StringBuilder lines = new StringBuilder();
		// Twenty-one entries with the same image and distinct links.
		for (int i = 1; i <= 21; i++)
			lines.append("red.png link" + i + ".html 1\n");
		bannerFile(lines.toString());
		// One held image and no reloads keep loading light.
		param("MaximumLoadedBanners", 1);
		param("BannerReloadPeriod", 0);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures standard output to check the refusal message, restored in finally even if
		// launch throws.
		System.setOut(new PrintStream(printed, true));
		try
		{
			launch(true);
		}
		finally
		{
			System.setOut(out);
		}
		assertEquals(20, applet.canvas.banners.size());
		// The twentieth entry is kept last; the twenty-first is dropped.
		assertTrue(((Banner) applet.canvas.banners.lastElement()).linkUrl.toString().endsWith("link20.html"));
		assertTrue(printed.toString().contains("Can't add more banners - maximum number of banners"));
	}
}
