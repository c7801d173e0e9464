////////////////////////////////////////////////////////////
//
// This class is used to periodically signal BannerCanvas
// to load the next banner image from the server
// 
////////////////////////////////////////////////////////////

public class RotationTimer extends Thread
{
	public volatile boolean stopped = false;
	public BannerCanvas canvas;
	public int delay = 20000;

	public RotationTimer(BannerCanvas acanvas, int delayMilliseconds)
	{
		canvas = acanvas;
		delay = delayMilliseconds;
	}

	public void run()
	{
		while(!stopped)
		{
			try
			{
				synchronized (this)
				{

					// Waits the reload period, then asks the canvas to load the next banner; wait
					// returns early if notified or interrupted.
					wait(delay);
				}
			}
			catch (InterruptedException e)
			{
			}

			canvas.showNext();
		}
	}

	public void cancel()
	{
		// Takes effect only after the current wait and showNext finish.
		stopped = true;
	}
}
