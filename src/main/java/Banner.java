/*
 * Holds one banner's image and link addresses, display delay in seconds, and its loaded image or
 * null.
 */
import java.awt.Image;
import java.net.URL;

public class Banner
{
	public URL imageUrl, linkUrl;
	public int delay = 0;
	public Image image = null;

	public Banner(URL aimageUrl, URL alinkUrl, int adelay)
	{
		imageUrl = aimageUrl;
		linkUrl = alinkUrl;
		delay = adelay;
	}

	public void setImage(Image aimage)
	{
		image = aimage;
	}
}
