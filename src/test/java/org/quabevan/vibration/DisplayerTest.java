/*
 * Drives a Displayer as a user would, with every Swing step run on the event thread. Private
 * members are reached by reflection: loadData reads a file and the datas list is copied out. Modal
 * dialogs are handled from the test thread: await polls a condition, answer finds the dialog by
 * title and presses its button.
 */
package org.quabevan.vibration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quabevan.basis.gui.FilesFilter;

/**
 * Drives the window as a user does; runs under a display (xvfb-run on a machine without one).
 */
public class DisplayerTest
{
	/**
	 * An odd count, so an export of every second record gives (5 + 1) / 2 = 3 frames.
	 */
	static final int		RECORDS		= 5;

	@Rule
	public TemporaryFolder	folder		= new TemporaryFolder();

	private Displayer		displayer	= new Displayer();

	@After
	public void close() throws Exception
	{
		// Disposing after each test keeps the window out of the next test's scan of
		// Window.getWindows.
		SwingUtilities.invokeAndWait(this.displayer::dispose);
	}

	private void load(File file) throws Exception
	{
		Method loadData = Displayer.class.getDeclaredMethod("loadData", File.class);
		loadData.setAccessible(true);
		// invokeLater rather than invokeAndWait: a missing file opens a modal error dialog, and
		// waiting for loadData itself would block the test thread that must answer it.
		SwingUtilities.invokeLater(() ->
		{
			try
			{
				loadData.invoke(this.displayer, file);
			}
			catch (ReflectiveOperationException e)
			{
				throw new AssertionError(e);
			}
		});
		// Returns once the load is done, or while its error dialog is showing.
		SwingUtilities.invokeAndWait(() -> {});
	}

	private File records() throws Exception
	{
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < RECORDS; i++)
		{
			// Record i holds displacements i, -i and 2i with fixed velocities; i = 2 gives
			// "2\t0.5\t-2\t0.25\t4\t0.125".
			lines.add(i + "\t0.5\t" + -i + "\t0.25\t" + 2 * i + "\t0.125");
		}
		return Files.write(this.folder.newFile("data.txt").toPath(), lines).toFile();
	}

	@SuppressWarnings("unchecked")
	private List<Data> datas() throws Exception
	{
		Field datas = Displayer.class.getDeclaredField("datas");
		datas.setAccessible(true);
		// A copy, so later comparisons see a snapshot and not the live list.
		return new ArrayList<Data>((List<Data>) datas.get(this.displayer));
	}

	private boolean menusEnabled()
	{
		// True only when all three items are enabled, which the tests treat as the idle state.
		return this.displayer.getOpenDataMenuItem().isEnabled()
				&& this.displayer.getStartDisplayMenuItem().isEnabled()
				&& this.displayer.getExportAnimationMenuItem().isEnabled();
	}

	private static void await(BooleanSupplier state) throws InterruptedException
	{
		// Up to 200 polls of 50 ms, about ten seconds, before failing.
		for (int i = 0; i < 200 && !state.getAsBoolean(); i++)
		{
			Thread.sleep(50);
		}
		assertTrue("state not reached", state.getAsBoolean());
	}

	/** Waits for the dialog of this title and presses its button of that text. */
	private static void answer(String title, String button) throws InterruptedException
	{
		List<JDialog> found = new ArrayList<JDialog>();
		await(() ->
		{
			for (Window w : Window.getWindows())
			{
				// isShowing skips dialogs already hidden or disposed that getWindows still
				// returns.
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle()))
				{
					found.add((JDialog) w);
				}
			}
			return !found.isEmpty();
		});
		AbstractButton pressed = find(found.get(0), button);
		// Clicked later on the event thread, so the test thread goes on while the dialog's action
		// runs.
		SwingUtilities.invokeLater(pressed::doClick);
	}

	private static AbstractButton find(Container container, String text)
	{
		for (Component c : container.getComponents())
		{
			if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
			{
				return (AbstractButton) c;
			}
			// Depth-first search, since option-pane buttons sit inside nested panels.
			AbstractButton inside = c instanceof Container ? find((Container) c, text) : null;
			if (inside != null)
			{
				return inside;
			}
		}
		return null;
	}

	@Test
	public void loadingEnablesPlayAndExportAndAMissingFileLoadsNothing() throws Exception
	{
		assertFalse(this.displayer.getStartDisplayMenuItem().isEnabled());
		// A missing file leaves the menus disabled and the list empty; its error dialog is closed
		// afterwards.
		load(new File(this.folder.getRoot(), "missing.txt"));
		assertFalse(this.displayer.getStartDisplayMenuItem().isEnabled());
		assertFalse(this.displayer.getExportAnimationMenuItem().isEnabled());
		assertTrue(datas().isEmpty());
		answer("Error", "OK");

		load(records());
		assertTrue(menusEnabled());
		assertEquals(RECORDS, datas().size());
	}

	@Test
	public void playDisablesTheMenusUntilEveryRecordIsDrawnAndCanRunAgain() throws Exception
	{
		this.displayer.setVisible(true);
		load(records());
		List<Data> loaded = datas();
		for (int run = 0; run < 2; run++)
		{
			// Click and checks run in one event-thread task, so the menus are seen right after
			// start, before any drawing can enable them again.
			SwingUtilities.invokeAndWait(() ->
			{
				this.displayer.getStartDisplayMenuItem().doClick();
				assertFalse(this.displayer.getOpenDataMenuItem().isEnabled());
				assertFalse(this.displayer.getExportAnimationMenuItem().isEnabled());
			});
			await(this::menusEnabled);
			// Equality follows instance identity, so the same loaded records must remain, in
			// order.
			assertEquals(loaded, datas());
		}
	}

	@Test
	public void exportWritesAFrameForEveryTwoRecords() throws Exception
	{
		this.displayer.setVisible(true);
		load(records());
		File gif = new File(this.folder.getRoot(), "out.gif");
		// Run on its own thread because the export ends with a modal Finished dialog that the test
		// thread answers.
		Thread exporter = new Thread(this.displayer.new AnimationExporter(gif));
		exporter.start();
		answer("Finished", "OK");
		exporter.join(10000);

		// The first content-pane component is the drawn canvas, whose size each frame must match.
		Dimension canvas = this.displayer.getContentPane().getComponent(0).getSize();
		try (ImageInputStream in = ImageIO.createImageInputStream(gif))
		{
			ImageReader reader = ImageIO.getImageReaders(in).next();
			reader.setInput(in);
			assertEquals((RECORDS + 1) / 2, reader.getNumImages(true));
			assertEquals(canvas, new Dimension(reader.getWidth(0), reader.getHeight(0)));
		}
		assertTrue(menusEnabled());
		// Finishing an export resets skip to 0 and clears the exporting flag.
		assertEquals(0, this.displayer.getSkip());
		assertFalse(this.displayer.isExporting());

		assertEquals("gif", FilesFilter.getFileExtension(new File("a.GIF")));
		assertEquals("", FilesFilter.getFileExtension(new File("a")));
	}

	@Test
	public void answeringNoToExitKeepsTheWindowOpen() throws Exception
	{
		this.displayer.setVisible(true);
		// Closing is dispatched later so the test thread stays free to answer the Exit
		// confirmation.
		SwingUtilities.invokeLater(() -> this.displayer.dispatchEvent(
				new WindowEvent(this.displayer, WindowEvent.WINDOW_CLOSING)));
		answer("Exit", "No");
		await(() -> this.displayer.getDefaultCloseOperation() == JFrame.DO_NOTHING_ON_CLOSE);
		// Flushes the event queue so the answer has been handled before the window is checked.
		SwingUtilities.invokeAndWait(() -> {});
		assertTrue(this.displayer.isShowing());
	}
}
