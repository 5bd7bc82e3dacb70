/*
 * Draws a full-screen canvas: it picks a PNG by clip size (three known sizes, otherwise 240x320),
 * fills a light background and draws the image centred. The image is loaded again on each paint,
 * and if loading fails the shared static img keeps whatever it held before.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen extends Canvas
{
	private static Image img;
	private String path;
	
	public SplashScreen(String path)
	{
		this.setFullScreenMode(true);
		this.path = "/META-RES/"+path;
	}
	
	public void paint(Graphics g)
	{
		int w = g.getClipWidth();
		int h = g.getClipHeight();
		
		String file = path;
		// For example, a 320x240 clip loads "_320x240.png", while 176x208 falls back to
		// "_240x320.png".
		if((w == 240)&(h == 320))
		file +="_240x320.png"; else
		if((w == 240)&(h == 400))
		file +="_240x400.png"; else
		if((w == 320)&(h == 240))
		file +="_320x240.png"; else
		file +="_240x320.png";
		
		try
		{
			img = Image.createImage(file);
		}
		catch(IOException exception)
		{
			exception.printStackTrace();
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
		}
		
		g.setColor(0xf1f2f3);
		g.fillRect(0, 0, w, h);
		
		
		if(img != null)
		{
			int x = w >> 1;
			int y = h >> 1;
			
			g.drawImage(img, x, y, (Graphics.HCENTER | Graphics.VCENTER));
		}
	}
}
