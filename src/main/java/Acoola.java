import java.applet.Applet;
import java.awt.GridLayout;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

////////////////////////////////////////////////////////////
///////////////////////// CONFIGURATION TAGS ///////////////////////
//
//
//   XScrollDelay
//
//// Delay value for horizontal scroll.
//// zero means maximum scrolling speed supported by the client computer.
//
//
//   YScrollDelay
//
//// Delay value for vertical scroll.
//
//
//   TransformDelay
//
//// Delay value for pixel transform.
//
//
//   BannerReloadPeriod
//
//// How often to reload the banner image (in seconds).
//// It is good idea to reload the image if it can change on your server.
//// It is pretty much useless if you don't have image rotation service on server.
//// zero disables image reloading.
//
//
//   DefaultDelay
//
//// Default delay between banner in seconds (specified for all banners).
//
//
//   DownloadTimeout
//
//// Time in seconds to wait for the banner image to load.
//
//
//   MaximumLoadedBanners
//
//// Maximum number of banners to hold in memory.
//// Banner images will be reloaded during rotation 
//// in order to make sure that all banners show up.
//// If this limit is hit, older banners will be removed from memory.
//
//   RandomSequence
//
//// Pick next banner to be shown at random instead of moving to the next one.

////////////////////////////////////////////////////////////


public class Acoola extends Applet
{
	public static int defaultDelay = 10;

	public BannerCanvas canvas = new BannerCanvas(this);

	public void init()
	{
		setLayout(new GridLayout(1,1));
		canvas.setSize(468,60);
		add(canvas);

		setVisible(true);

		// Set image rotation delays:
		int xScrollDelay = getIntParameter("XScrollDelay", 5);
		int yScrollDelay = getIntParameter("YScrollDelay", 20);
		int transformDelay = getIntParameter("TransformDelay", 10);
		canvas.setScrollDelays(xScrollDelay, yScrollDelay, transformDelay);

		int reloadPeriod = getIntParameter("BannerReloadPeriod", 30);
		int downloadTimeout = getIntParameter("DownloadTimeout", 60);
		int maxLoadedBanners = getIntParameter("MaximumLoadedBanners", 10);
		boolean randomSequence = getIntParameter("RandomSequence", 0) == 1;
		canvas.configure(reloadPeriod, downloadTimeout, maxLoadedBanners, randomSequence);

		// Set after configure, so it only affects banners added later in start.
		defaultDelay = getIntParameter("DefaultDelay", 20);
	}

	public void addBanner(String imageUrl, String linkUrl, int delay)
	{
		try
		{
			URL codeBase = getCodeBase();
			// Strings without "://" are resolved against the applet's code base; others are used
			// as absolute URLs.
			URL imageUrlURL = (imageUrl.indexOf("://") == -1 ? new URL(codeBase, imageUrl) : new URL(imageUrl));
			URL linkUrlURL = (linkUrl.indexOf("://") == -1 ? new URL(codeBase, linkUrl) : new URL(linkUrl));
			canvas.addBanner(imageUrlURL, linkUrlURL, delay);
		}
		catch (MalformedURLException e)
		{
		}
	}

	/**
	 * Each line of banners.txt holds an image URL, a link URL and an optional delay in seconds,
	 * separated by single spaces.
	 */
	public void loadBannerFile() throws Exception
	{
		URL bannerFileURL = new URL(getCodeBase(), "banners.txt");
		BufferedReader in = new BufferedReader(new InputStreamReader(bannerFileURL.openStream()));
		try
		{
			String line;
			while ((line = in.readLine()) != null)
			{
				StringTokenizer parser = new StringTokenizer(line, " ");

				String imageUrl, linkUrl;
				int delay=0;

				try
				{
					imageUrl = parser.nextToken();
					linkUrl = parser.nextToken();
				}
				catch (NoSuchElementException e)
				{
					// Can't recognize the URLs.
					continue;
				}


				// A missing or non-numeric delay falls back to defaultDelay.
				try
				{
					delay = Integer.parseInt(parser.nextToken());
				}
				catch (Exception e)
				{
					// Didn't specify delay.
					delay = defaultDelay;
				}

				addBanner(imageUrl, linkUrl, delay);
			}
		}
		finally
		{
			// Closes the reader and its stream whether the file was read to the end or a read failed.
			in.close();
		}
	}

	/**
	 * Reads image1/link1, image2/link2 and so on, stopping at the first number lacking either
	 * parameter.
	 */
	public void loadParameterBanners()
	{
		int counter = 1;
		while (true)
		{
			String imageUrl = getParameter("image"+counter);
			String linkUrl = getParameter("link"+counter);
		   if (imageUrl!=null && linkUrl!=null)
			{
				int delay = getIntParameter("delay"+counter, defaultDelay);
				addBanner(imageUrl, linkUrl, delay);
			}
			else
			{
				break;
			}
			counter++;
		}
	}

	/**
	 * Returns defaultValue when the parameter is missing or not an integer.
	 */
	public int getIntParameter(String param, int defaultValue)
	{
		String value = getParameter(param);
		int result=0;
		try
		{
			result = Integer.parseInt(value);
		}
		catch (Exception e)
		{
			result = defaultValue;
		}

		return result;
	}


	public void start()
	{
		// Rotation starts first so the canvas paints while banners download.
		canvas.startRotation();

		try
		{
			// Parameter banners are used only if banners.txt cannot be read; a file that reads
			// partly keeps the banners already added.
			loadBannerFile();
		}
		catch (Exception e)
		{
			loadParameterBanners();
		}
	}

	public void stop()
	{
		canvas.stopRotation();
	}

}
