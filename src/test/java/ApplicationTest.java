/*
 * Drives the MIDlet through MicroEmulator's headless host and checks each screen from the outside.
 * startHost starts the host, waits for the MIDlet, and loads every topic's facts from the resource
 * files so screen text can be compared with them. Each test waits for a screen by its title, then
 * fires the MIDlet's private commands through reflection. Link requests are checked in the
 * emulator's log, which a custom appender captures. The tests share one running MIDlet and each
 * ends back on the menu, so the next test can start there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

// Runs the MIDlet in MicroEmulator's headless host as a user would: one test a job, each from the
// menu, then the rules they rest on; the exit test runs last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ApplicationTest
{
	private static final String MENU = "Did you know... ?";
	private static final String [] TOPICS = {"Animals", "Earth", "Science", "Statistics", "Trivia"};
	/**
	 * Collects every emulator log message. It is a Vector so the host's threads can add to it
	 * while the test thread reads it.
	 */
	private static final Vector<String> log = new Vector<String>();
	/**
	 * facts[t] holds topic t's lines as read by lines(). topicOf assumes each topic has at least
	 * 20 of them.
	 */
	private static String [][] facts;
	private static Application app;
	
	//--Method---
	@BeforeClass
	public static void startHost() throws Exception
	{
		System.setProperty("java.awt.headless", "true");
		Logger.addAppender(new LoggerAppender()
		{
			public void append(LoggingEvent event)
			{
				log.add(event.getMessage());
			}
		});
		// The host runs on its own thread so startHost can go on polling. An in-memory record
		// store keeps runs from sharing saved data.
		new Thread(() -> Headless.main(new String [] {"--rms", "memory", "--appclassloader", "system", "Application"})).start();
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Application);
		app = (Application)MIDletBridge.getCurrentMIDlet();
		facts = new String [TOPICS.length][];
		// Lowercased topic names give the resource names, e.g. Animals reads
		// /META-RES/animals.txt.
		for(int t = 0; t < TOPICS.length; t++)
		facts[t] = lines(TOPICS[t].toLowerCase());
	}
	
	//--Method---
	@Test
	public void test1StartShowsTheSplashThenTheMenu() throws Exception
	{
		// The splash is the first screen. show(MENU) then waits for it to give way to the menu.
		waitFor(() -> current() != null);
		assertTrue(current() instanceof SplashScreen);
		List menu = (List)show(MENU);
		String [] entries = {"Random", "Topics", "Info", "About", "Exit"};
		assertEquals(entries.length, menu.size());
		for(int i = 0; i < entries.length; i++)
		assertEquals(entries[i], menu.getString(i).trim());
		// The window's launcher calls startApp on the thread that shows the screens: the splash
		// must get its two seconds there too.
		Display.getDisplay(app).callSerially(() -> app.startApp());
		waitFor(() -> current() instanceof SplashScreen);
		// One second into its two, the splash must still be showing.
		Thread.sleep(1000);
		assertTrue(current() instanceof SplashScreen);
		show(MENU);
	}
	
	//--Method---
	@Test
	public void test2SplashPicksTheImageForTheScreenSize() throws Exception
	{
		// The placeholders are white on the splash's grey ground: an image of the wrong size leaves
		// the corners grey.
		int [][] sizes = {{240, 320}, {240, 400}, {320, 240}, {176, 208}};
		for(int [] size : sizes)
		{
			Image screen = Image.createImage(size[0], size[1]);
			new SplashScreen("images/splash").paint(screen.getGraphics());
			int [] corner = new int [1];
			// Reads only the top-left pixel. The mask drops the alpha byte, so only the colour is
			// compared.
			screen.getRGB(corner, 0, 1, 0, 0, 1, 1);
			assertEquals(size[0]+"x"+size[1], 0xffffff, corner[0] & 0xffffff);
		}
	}
	
	//--Method---
	@Test
	public void test3RandomFactsComeFromEveryTopic() throws Exception
	{
		choose(0, show(MENU));
		Form form = (Form)show("Random fact");
		Set<Integer> topics = new HashSet<Integer>();
		// Stops as soon as every topic has been seen. If that never happens, it stops after 200
		// facts and the count check fails.
		for(int i = 0; (i < 200) & (topics.size() < TOPICS.length); i++)
		{
			topics.add(topicOf(text(form, 0)));
			fire("next", form);
		}
		assertEquals(TOPICS.length, topics.size());
		fire("back", form);
		show(MENU);
	}
	
	//--Method---
	@Test
	public void test4TopicsStepThroughTwentyFactsAndWrap() throws Exception
	{
		choose(1, show(MENU));
		for(int t = 0; t < TOPICS.length; t++)
		{
			choose(t, show("Topics"));
			Form form = (Form)show(TOPICS[t]+" (01/20)");
			assertEquals(facts[t][0], text(form, 0));
			// 21 steps pass (20/20), wrap to (01/20) and end on (02/20); Back then restarts the
			// numbering, so the next topic's first step must give (02/20) again.
			for(int step = 1; step <= 21; step++)
			{
				fire("next", form);
				// Worked example: step 20 gives n = 0, the title (01/20) and facts[t][0]. Step 9
				// gives n = 9, so there is no leading zero and the title is (10/20).
				int n = step % 20;
				assertEquals(TOPICS[t]+" ("+(n < 9 ? "0" : "")+(n + 1)+"/20)", form.getTitle());
				assertEquals(facts[t][n], text(form, 0));
				// Each fact must also fit in 256 characters.
				assertTrue(facts[t][n].length() <= 256);
			}
			fire("back", form);
		}
		fire("back", show("Topics"));
		show(MENU);
	}
	
	//--Method---
	@Test
	public void test5CopyAndClearAFact() throws Exception
	{
		choose(1, show(MENU));
		choose(2, show("Topics"));
		Form form = (Form)show("Science (01/20)");
		fire("copy", form);
		TextBox box = (TextBox)show("Mark and copy");
		assertEquals(facts[2][0], box.getString());
		fire("clear", box);
		assertEquals("", box.getString());
		fire("back", box);
		// assertSame proves that Back returns to the very Form that was left, not a rebuilt one.
		assertSame(form, show("Science (01/20)"));
		fire("back", form);
		fire("back", show("Topics"));
		show(MENU);
	}
	
	//--Method---
	@Test
	public void test6InfoLinkOpensTheAppsAddress() throws Exception
	{
		choose(2, show(MENU));
		Form info = (Form)show("Information");
		assertEquals(lines("info")[0], text(info, 0));
		assertEquals("More applications", info.get(1).getLabel());
		// Fires okay with the item itself as the target. The emulator then logs a URL request,
		// which follow waits for.
		follow(info.get(1), "http://apps.example/publ/0-0-133515-0-17");
		fire("back", info);
		show(MENU);
	}
	
	//--Method---
	@Test
	public void test7AboutLinkOpensTheProfile() throws Exception
	{
		choose(3, show(MENU));
		Form about = (Form)show("About");
		assertEquals("Version 0.1 (build 17)", text(about, 0));
		assertEquals("Sample Author, 31.08.2014", text(about, 1));
		follow(about.get(2), "http://profile.example/");
		fire("back", about);
		show(MENU);
	}
	
	//--Method---
	@Test
	public void test8GetLineReadsCrLfLinesAndWindows1251() throws Exception
	{
		// getLine is private, so it is reached by reflection. It takes a resource name and a
		// zero-based line index.
		Method getLine = Application.class.getDeclaredMethod("getLine", String.class, int.class);
		getLine.setAccessible(true);
		assertEquals("abc", getLine.invoke(app, "lines.txt", 0));
		// Bytes 192 and 255 are the ends of the Cyrillic range; 191 passes unchanged.
		assertEquals("\u041c\u0438\u0440 \u0410\u044f", getLine.invoke(app, "lines.txt", 1));
		assertEquals("x\u00bfy", getLine.invoke(app, "lines.txt", 2));
	}
	
	//--Method---
	@Test
	public void test9ExitTakesTheMidletDown() throws Exception
	{
		choose(4, show(MENU));
		// Passes once the bridge no longer reports this MIDlet as the current one.
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != app);
	}
	
	//--Method---
	private static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// Polls every 50 ms and fails after 100 false checks, about five seconds. A condition that
		// is true at once returns without sleeping.
		for(int i = 0; !condition.getAsBoolean(); i++)
		{
			assertTrue("timed out", i < 100);
			Thread.sleep(50);
		}
	}
	
	//--Method---
	private static Displayable current()
	{
		return Display.getDisplay(app).getCurrent();
	}
	
	//--Method---
	private static Displayable show(String title) throws InterruptedException
	{
		// The title must match exactly, so a screen whose counter has moved on does not count.
		waitFor(() -> (current() != null) && title.equals(current().getTitle()));
		return current();
	}
	
	//--Method---
	private static Command command(String name) throws Exception
	{
		// Reads a private Command field by name, so every name passed to fire must match a field
		// in Application.
		Field field = Application.class.getDeclaredField(name);
		field.setAccessible(true);
		return (Command)field.get(app);
	}
	
	//--Method---
	private static void fire(String name, Displayable screen) throws Exception
	{
		// Calls the handler directly on the test thread instead of going through a key press.
		app.commandAction(command(name), screen);
	}
	
	//--Method---
	private static void choose(int index, Displayable list) throws Exception
	{
		((List)list).setSelectedIndex(index, true);
		// The entry is selected before okay fires, so the handler sees the new selection.
		fire("okay", list);
	}
	
	//--Method---
	private static void follow(Item link, String url) throws Exception
	{
		// Clearing first keeps an earlier request for the same URL from satisfying the wait.
		log.clear();
		app.commandAction(command("okay"), link);
		waitFor(() -> log.contains("Message: info: MIDlet requests that the device handle the following URL: "+url));
	}
	
	//--Method---
	private static String text(Form form, int index)
	{
		// Throws ClassCastException if the item at that index is not a StringItem.
		return ((StringItem)form.get(index)).getText();
	}
	
	//--Method---
	private static String [] lines(String name)
	{
		// ISO-8859-1 maps each byte to one char, so no byte sequence can fail to decode.
		Scanner scanner = new Scanner(ApplicationTest.class.getResourceAsStream("/META-RES/"+name+".txt"), "ISO-8859-1");
		// The \A delimiter matches only at the start of input, so next() returns the whole file,
		// which is then split on CRLF. A trailing CRLF leaves no empty last element.
		return scanner.useDelimiter("\\A").next().split("\r\n");
	}
	
	//--Method---
	private static int topicOf(String fact)
	{
		// Searches only the first 20 facts of each topic. A fact repeated across topics resolves
		// to the lower topic index.
		for(int t = 0; t < TOPICS.length; t++)
		for(int i = 0; i < 20; i++)
		if(facts[t][i].equals(fact)) return t;
		throw new AssertionError("not a fact: "+fact);
	}
}
