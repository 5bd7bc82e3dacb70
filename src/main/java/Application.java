/*
 * Shows short facts from five topic files in a MIDlet. The constructor reads twenty lines from
 * each resource file into arrays. startApp shows a splash canvas and then a menu, and the two
 * commandAction methods drive every screen change after that. One form, holding one reused
 * StringItem, shows either a random fact or a topic's facts in order. The position field records
 * which screen was chosen and steers the Back, Next and link commands, while count holds the
 * 1-based number of the fact shown in a topic. Screens are built lazily by getter methods, and the
 * menu and topic list are set to null at some transitions so that the next getter call builds them
 * anew.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class Application extends MIDlet implements CommandListener, ItemCommandListener
{
	private Command copy;
	private Command back;
	private Command exit;
	private Command next;	
	private Command clear;
	private Command okay;
	
	private String [] animals;
	private String [] earth;
	private String [] science;
	private String [] stats;
	private String [] trivia;
	
	private Display display;
	private List menu;
	private List categs;
	private SplashScreen splash;
	private Form form;
	private Form info;
	private Form credits;
	private StringItem main;
	private String text;
	/**
	 * Addresses opened by the link items: entry 0 gets a suffix appended before it is opened, and
	 * entry 1 is opened as it stands.
	 */
	private String [] url;
	private Random random;
	private TextBox textBox;
	
	/**
	 * Holds a topic name, "Random", "Info" or "Credits"; the form's Back and Next handlers and the
	 * item link handler compare it by string to decide what to do.
	 */
	private String position;
	
	/**
	 * 1-based number of the fact shown from the current topic, kept in 1..20 by changeItem and
	 * reset to 1 when Back leaves a topic.
	 */
	private int count = 1;
	
	//--Constructor----------------------------------------
	
	public Application()
	{
		 url = new String [] {
		 "http://apps.example/publ/0-0-13",
		 "http://profile.example/"
		 };
		
		 random = new Random();
		 
		 String info_path = "info.txt";
		 
		 String anim_path = "animals.txt";
		 String earth_path = "earth.txt";
		 String sci_path = "science.txt";		 
		 String stats_path = "statistics.txt";
		 String trivia_path = "trivia.txt";
		 
		 animals = new String [20];
		 earth = new String [20];
		 science = new String [20];
		 stats = new String [20];
		 trivia = new String [20];
		 
		 // All five arrays have length 20, so one loop fills them; each getLine call reopens its
		 // file and reads from the start, so filling one array reads that file 20 times.
		 for(int i = 0; i < animals.length; i++)
		 {
		 	animals[i] = getLine(anim_path, i);
		 	earth[i] = getLine(earth_path, i);
		 	science[i] = getLine(sci_path, i);
		 	stats[i] = getLine(stats_path, i);
		 	trivia[i] = getLine(trivia_path, i);
		 }
		 
		 // Only the first line of info.txt is kept, so the Information text must sit on a single
		 // line.
		 text = getLine(info_path, 0);
		 
		 // Commands...
		 copy = new Command("Copy", Command.ITEM, 0);
		 
		 back = new Command("Back", Command.BACK, 0);
		 exit = new Command("Exit", Command.EXIT, 0);
		 
		 next = new Command("Next", Command.OK, 0);
		 // okay is both the select command of the two lists and the item command on links, so both
		 // listeners test for it.
		 okay = new Command("Select", Command.ITEM, 1);
		 
		 clear = new Command("Clear", Command.SCREEN, 0);
		 
		 // Main string item...
		 main = new StringItem(null, null);
		 main.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		 main.setLabel("Did you know... ?");
	}
	
	private StringItem getItem(String title, String content)
	{
		// The newline after the label puts the content on the line below it.
		StringItem item = new StringItem((title+"\n"), content);
		item.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		return item;
	}
	
	//-- Methods-----------------------------------------
	
	private StringItem getLink(String title, String url)
	{
		// The text displayed is the item's content; the address actually opened is chosen later in
		// the item listener from url and position.
		StringItem link = new StringItem(title, url, Item.HYPERLINK);
		link.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		link.addCommand(okay);
		link.setItemCommandListener(this);
		return link;
	}
	
	public void startApp()
	{
		display = Display.getDisplay(this);
		
		String path = "images/splash";
		splash = new SplashScreen(path);
		
		// The splash stays up for two seconds on a thread of its own, then the main menu replaces
		// it: the host may call startApp on the thread that paints the screen, and a sleep there
		// would keep the splash from ever showing.
		new Thread()
		{
			public void run()
			{
				try
				{
					display.setCurrent(splash);
					Thread.sleep(2000);	
				}
				catch(Exception exc)
				{
					showException(exc);
				}
				
				display.setCurrent(getMenu());
			}
		}.start();
	}
	
	//--Method---
	public void pauseApp()
	{
		Runtime.getRuntime().gc();
		System.gc();
	}
	
	//--Method---
	public void destroyApp(boolean unconditional)
	{
		Runtime.getRuntime().gc();
		display.setCurrent(null);
	}
	
	//--Method---
	private Form getForm()
	{
		if(form == null)
		{
			form = new Form("Did you know... ?");
			form.append(main);
			form.addCommand(back);
			form.addCommand(copy);
			form.addCommand(next);
			form.setCommandListener(this);
		}
		return form;
	}
	
	//--Method---
	private void getRandom()
	{
		// The form is emptied and main re-appended so that it holds only the fact item, whatever
		// screen used it before.
		getForm().deleteAll();
		getForm().setTitle("Random fact");
		main.setText(getRandomFact());
		getForm().append(main);
	}
	
	//--Method---
	private TextBox getTextBox()
	{
		if(textBox == null)
		{
			textBox = new TextBox(null, null, 256, TextField.ANY);
			textBox.addCommand(clear);
			textBox.addCommand(back);
			textBox.setCommandListener(this);
		}
		return textBox;
	}
	
	//--Method---
	private List getMenu()
	{
		if(menu == null)
		{
			menu = new List("Did you know... ?", Choice.IMPLICIT);
			menu.append(" Random ", null);
			menu.append(" Topics ", null);
			menu.append(" Info ", null);
			menu.append(" About ", null);
			menu.append(" Exit ", null);
			menu.setSelectCommand(okay);
			menu.addCommand(exit);
			menu.setCommandListener(this);
		}
		return menu;
	}
	
	//--Method---
	private List getCategories()
	{
		if(categs == null)
		{
			categs = new List("Topics", Choice.IMPLICIT);
			categs.append(" Animals ", null);
			categs.append(" Earth ", null);
			categs.append(" Science ", null);
			categs.append(" Statistics ", null);
			categs.append(" Trivia ", null);
			categs.setSelectCommand(okay);
			categs.addCommand(back);
			categs.setCommandListener(this);
		}
		return categs;
	}
	
	//--Method---
	private Form getInformation()
	{
		String [] parts = new String []{
		"More applications",
		"http://apps.example/publ/0-0-13"
		};
		
		if(info == null)
		{
			info = new Form("Information");
			info.append(getItem("Information", text));
			info.append(getLink(parts[0], parts[1]));
			info.addCommand(back);
			info.setCommandListener(this);
		}
		return info;
	}
	
	//--Method---
	private Form getCredits()
	{
		String [] parts = new String []{
		"Did you know... ?",
		"Version 0.1 (build 17)",
		"Developed by",
		"Sample Author, 31.08.2014",
		"Spaces account",
		"http://profile.example/"
		};
		
		if(credits == null)
		{
			credits = new Form("About");
			credits.append(getItem(parts[0], parts[1]));
			credits.append(getItem(parts[2], parts[3]));
			credits.append(getLink(parts[4], parts[5]));
			credits.addCommand(back);
			credits.setCommandListener(this);
		}
		return credits;
	}
	
	//--Method---
	private String getRandomFact()
	{
		String fact = "";
		
		// One of the five topics, then one of its 20 facts
		int cat = Math.abs((random.nextInt()>>>1) % 5);
		int num = Math.abs((random.nextInt()>>>1) % 20);
		
		if(cat == 0)
		fact = animals[num]; else
		if(cat == 1)
		fact = earth[num]; else
		if(cat == 2)
		fact = science[num]; else
		if(cat == 3)
		fact = stats[num]; else
		if(cat == 4)
		fact = trivia[num];
		
		return fact;
	}
	
	//--Method---
	private void connectionRequest(String URL)
	{
		try
		{
			platformRequest(URL);
		}
		catch(ConnectionNotFoundException cnfe)
		{
			showException(cnfe);
		}
		catch(Exception exc)
		{
			showException(exc);
		}
	}
	
	//--Method---
	private void showException(Exception exc)
	{
		// Errors go only to the console; nothing is shown on screen.
		System.out.println("Message: "+exc.getMessage());
		System.out.println("String: "+exc.toString());
	}
	
	//--Method---
	private void showForm(String title, String content)
	{
		getForm().deleteAll();
		// A topic always opens on its first fact, which matches count being 1 after the last Back
		// from a topic.
		getForm().setTitle(title+" (01/20)");
		main.setText(content);
		getForm().append(main);
		display.setCurrent(getForm());
		// Dropping categs makes getCategories build a new list on the next visit; while the form
		// is up, no displayed screen matches categs.
		categs = null;
	}
	
	//--Methods--------------------------
	
	private void changeItem(String [] target)
	{
		String number = "";
		// For example, count 4 becomes 5, giving "(05/20)" and target[4]; count 20 becomes 21,
		// wraps to 1, and shows "(01/20)" with target[0].
		count++;
		if(count == 21) count = 1;
		
		if(count < 10)
		number = "0"+count; else
		number = ""+count;
		
		String num = " ("+number+"/20)";
		// Uses the form field directly; this is reached only from the form's Next, so the form
		// already exists.
		form.setTitle(position+num);
		
		main.setText(target [count-1]);
	}
	
	//--Method---
	private String getLine(String path, int line)
	{
		path = "/META-RES/"+path;
		
		// Any resource file can be opened this way...
		// No IOException though
		DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(path));
		int ch = 0;
		boolean done = false;
		
		// Each pass reads one line into a fresh buffer and discards it; only the pass where i
		// equals line returns its text.
		for(int i = 0; i < (line+1); i++)
		{
			done = false;
			
			StringBuffer sb = new StringBuffer();
			
			try
			{
				// The read happens before the end-of-line check, so one
				// character after a line break (the LF of CRLF) is skipped
				while(((ch = dis.read()) != -1) & (!done))
				{
					if((ch != 13) & (ch != 10) & (ch != -1))
					{
						// Windows-1251 Cyrillic to Unicode
						if((ch >= 192) && (ch <= 255))
						{
							// For example, byte 192 becomes char 1040 and byte 255 becomes char
							// 1103.
							sb.append((char)(ch + 848));
						}
						else
						sb.append((char)ch);
					}
					else done = true;
				}
				if(i == line)
				{
					dis.close();
					return sb.toString();
				}
			}
			catch(IOException exc)
			{
				showException(exc);
			}
		}
		// Past the end of the file, read keeps returning -1, so a missing line comes back as an
		// empty string from the pass above. This value is reached only when the requested pass is
		// cut short by an IOException, or when line is negative.
		return "\r\n";
	}
	
	//-- Listener---------------------------------------------
	public void commandAction(Command command, Displayable displayable)
	{
		// Screens are told apart by identity against the fields; because menu and categs are
		// nulled at transitions, only the displayed screen matches.
		if(displayable == menu)
		{
			if(command == okay)
			{
				switch(getMenu().getSelectedIndex())
				{
					case 0:
						getRandom();
						display.setCurrent(getForm());
						// position is set after the form is shown, but the form's commands read it
						// only on later events.
						position = "Random";
						break;
						
					case 1:
						// The menu is dropped so that getMenu builds a new list when the user
						// returns.
						menu = null;
						display.setCurrent(getCategories());
						break;
					
					case 2:
						display.setCurrent(getInformation());
						position = "Info";
						break;
						
					case 3:
						display.setCurrent(getCredits());
						position = "Credits";
						break;
						
					case 4:
						destroyApp(true);
						notifyDestroyed();
						break;
				}
			}
			else
			if(command == exit)
			{
				destroyApp(true);
				notifyDestroyed();
			}
		}
		else
		if(displayable == categs)
		{
			if(command == okay)
			{
				switch(getCategories().getSelectedIndex())
				{
					case 0:
						showForm("Animals", animals[0]);
						position = "Animals";
						break;
						
					case 1:
						showForm("Earth", earth[0]);
						position = "Earth";
						break;
						
					case 2:
						showForm("Science", science[0]);
						position = "Science";
						break;
						
					case 3:
						showForm("Statistics", stats[0]);
						position = "Statistics";
						break;
						
					case 4:
						showForm("Trivia", trivia[0]);
						position = "Trivia";
						break;
				}
			}
			else
			if(command == back)
			{
				categs = null;
				display.setCurrent(getMenu());
			}
		}
		else
		if(displayable == form)
		{
			if(command == back)
			{
				// The non-short-circuit | evaluates all five equals calls; the result is the same
				// as with ||.
				if(
				(position.equals("Animals"))|
				(position.equals("Earth"))|
				(position.equals("Science"))|
				(position.equals("Statistics"))|
				(position.equals("Trivia"))
				)
				{
					// Reset so that the next topic opened starts at fact 1, matching the "(01/20)"
					// title set by showForm.
					count = 1;
					display.setCurrent(getCategories());
				}
				else
				if(position.equals("Random"))
				{
					display.setCurrent(getMenu());
				}
			}
			else
			if(command == copy)
			{
				getTextBox().setTitle("Mark and copy");
				getTextBox().setString("");
				// The box holds at most 256 characters, so a fact longer than that is refused by
				// setString.
				getTextBox().setString(main.getText());
				display.setCurrent(getTextBox());
			}
			else
			if(command == next)
			{
				if(position.equals("Animals"))
				changeItem(animals); else
				if(position.equals("Earth"))
				changeItem(earth); else
				if(position.equals("Science"))
				changeItem(science); else
				if(position.equals("Statistics"))
				changeItem(stats); else
				if(position.equals("Trivia"))
				changeItem(trivia);
				else
				if(position.equals("Random"))
				main.setText(getRandomFact());
			}
		}
		else
		if((displayable == info) | (displayable == credits))
		{
			if(command == back)
			{
				display.setCurrent(getMenu());
			}
		}
		else
		if(displayable == textBox)
		{
			if(command == clear)
			{
				textBox.setString("");
			}
			else
			if(command == back)
			{
				// Returning to the form keeps its current title and fact.
				display.setCurrent(getForm());
			}
		}
	}
	
	//-- Listener---------------------------------------------
	public void commandAction(Command command, Item item)
	{
		// Link items are the only items carrying commands, and which address opens depends on
		// position, which was set when Info or About was chosen.
		if(command == okay)
		{
			if(position.equals("Info"))
			{
				connectionRequest(url [0]+"3515-0-17");
				Runtime.getRuntime().gc();
			}
			else
			if(position.equals("Credits"))
			{
				connectionRequest(url [1]);
				Runtime.getRuntime().gc();
			}
		}
	}
}
