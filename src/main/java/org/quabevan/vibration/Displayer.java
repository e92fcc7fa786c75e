/*
 * Shows a window that loads a tab-separated file into Data records and animates them as a chain of
 * nodes joined to a fixed anchor below the last. The reader's hooks fill datas. Play starts a
 * timer whose repaints each call drawData, which takes the next record off datas, draws it and
 * moves it to buffer. Once datas is empty, drawData calls endPlay, which puts the records back and
 * re-enables the menus. GIF export runs on a worker thread that drives the same drawData on the
 * event dispatch thread into off-screen images, dropping every other record.
 */
package org.quabevan.vibration;

import com.madgag.gif.fmsware.AnimatedGifEncoder;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.quabevan.basis.DataReader;
import org.quabevan.basis.Tools;
import org.quabevan.basis.gui.FilesFilter;

public class Displayer extends JFrame
{
	private static final long		serialVersionUID	= 5873083494077196531L;

	/**
	 * One color per drawn node: the Data.getDimension() moving nodes plus the fixed anchor, so
	 * four entries for three positions, indexed up to dimension by drawData.
	 */
	public static final Color[]		nodeColors			= { Color.RED,
			Color.ORANGE, Color.GREEN, Color.BLUE };

	public static final Stroke		nodeStroke			= new BasicStroke(0);

	public static final Color		lineColor			= Color.GRAY;

	public static final Stroke		lineStroke			= new BasicStroke(2);

	/**
	 * Timer period in milliseconds, also used as the GIF frame delay; the timer reads it when a
	 * Displayer is built, so later changes only reach the export delay.
	 */
	public static int				INTERVAL			= 10;																//ms

	public static void main(String[] args)
	{
		Displayer d = new Displayer();
		d.setVisible(true);
	}

	/**
	 * Records still to be drawn, in file order; drawData takes from the front and puts each drawn
	 * or skipped record into buffer, so endPlay can restore them.
	 */
	private List<Data>				datas				= new LinkedList<Data>();
	private List<Data>				buffer				= new LinkedList<Data>();

	private DataReader				reader				= new DataReader()
														{

															@Override
															protected void readFinished()
															{
																resetProgress(datas
																		.size());
																openDataMenuItem
																		.setEnabled(true);
																startDisplayMenuItem
																		.setEnabled(true);
																exportAnimationMenuItem
																		.setEnabled(true);
															}

															@Override
															protected void readLine(
																	String line)
															{
																datas.add(new Data(
																		line));
															}

															@Override
															protected void readPrepare()
															{
																prepareProgress();
																datas.clear();
															}

														};

	private JPanel					canvas				= new JPanel()
														{
															private static final long serialVersionUID = -2638328768304695360L;

															public void paint(
																	Graphics g)
															{
																super.paint(g);
																// drawData decides for itself whether this paint
																// shows a frame, so ordinary repaints outside play
																// and export leave a blank canvas.
																drawData(g);
															}
														};

	private Dimension				size				= new Dimension();

	private JProgressBar			progress			= new JProgressBar();

	/**
	 * Starting layout only; resetCanvasSize replaces both margins from the canvas size on every
	 * resize.
	 */
	private int						leftMargin			= 100;
	private int						topMargin			= 30;
	private int						nodeRadius			= 8;
	private int						nodeSpacing			= 70;
	private double					scale				= 3;

	private Timer					timer				= new Timer(
																INTERVAL,
																new ActionListener()
																{
																	public void actionPerformed(
																			ActionEvent e)
																	{
																		// Each tick only requests a repaint; the frame
																		// advances in drawData, so one record is consumed
																		// per paint that actually happens.
																		canvas.repaint();
																	}
																});

	private boolean					exporting			= false;
	private Graphics				exportGraphics;
	private int						skip				= 0;

	private JMenuItem				openDataMenuItem;
	private JMenuItem				startDisplayMenuItem;
	private JMenuItem				exportAnimationMenuItem;

	public Displayer()
	{
		super("Vibration");
		config();
		arrange();
	}

	public void actionLoadData()
	{
		JFileChooser fc = new JFileChooser(".");
		fc.setDragEnabled(true);
		int result = fc.showOpenDialog(this);
		if (result == JFileChooser.APPROVE_OPTION)
		{
			loadData(fc.getSelectedFile());
		}
	}

	private void arrange()
	{
		arrangeMenu();

		this.setLayout(new GridBagLayout());
		GridBagConstraints gbc = Tools.makePreferredGridBagConstraints();

		this.add(this.canvas, gbc);
		gbc.gridy++;
		gbc.weighty = 0;
		this.add(this.progress, gbc);

		this.setBounds(300, 120, 200, 350);
	}

	private void arrangeMenu()
	{
		this.openDataMenuItem = new JMenuItem("Open Data ...");
		this.openDataMenuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				actionLoadData();
			}
		});

		this.exportAnimationMenuItem = new JMenuItem("Export Gif ...");
		this.exportAnimationMenuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				exportAnimationToFile();
			}
		});
		this.exportAnimationMenuItem.setEnabled(false);

		JMenuItem exitMenuItem = new JMenuItem("Exit");
		exitMenuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				exit();
			}
		});

		JMenu fileMenu = new JMenu("File");
		fileMenu.add(openDataMenuItem);
		fileMenu.addSeparator();
		fileMenu.add(exportAnimationMenuItem);
		fileMenu.addSeparator();
		fileMenu.add(exitMenuItem);

		this.startDisplayMenuItem = new JMenuItem("Play");
		this.startDisplayMenuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				openDataMenuItem.setEnabled(false);
				startDisplayMenuItem.setEnabled(false);
				exportAnimationMenuItem.setEnabled(false);
				timer.start();
			}
		});
		this.startDisplayMenuItem.setEnabled(false);

		JMenu toolMenu = new JMenu("Tool");
		toolMenu.add(startDisplayMenuItem);

		this.setJMenuBar(new JMenuBar());
		this.getJMenuBar().add(fileMenu);
		this.getJMenuBar().add(toolMenu);
	}

	private void config()
	{
		this.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				exit();
			}
		});

		this.canvas.setBackground(Color.WHITE);
		this.canvas.addComponentListener(new ComponentListener()
		{

			@Override
			public void componentHidden(ComponentEvent e)
			{}

			@Override
			public void componentMoved(ComponentEvent e)
			{}

			@Override
			public void componentResized(ComponentEvent e)
			{
				canvas.getSize(size);
				resetCanvasSize();
			}

			@Override
			public void componentShown(ComponentEvent e)
			{}

		});

		this.progress.setMinimum(0);
		this.progress.setValue(0);
	}

	private void drawData(Graphics g)
	{
		// Draws only while the timer runs, or during export when g is the exporter's own image
		// graphics; any other paint, such as a resize during export, leaves the canvas blank and
		// consumes nothing.
		if (!timer.isRunning() && (!exporting || g != exportGraphics))
		{
			return;
		}
		else if (datas.isEmpty())
		{
			// An empty list ends play: endPlay stops the timer and moves buffer back into datas.
			endPlay();
			return;
		}

		Graphics2D g2d = Tools.graphicsAntiAliasing(g);

		Data data = null;
		// Each skipped record still moves to buffer, so endPlay restores it. With skip=1 during
		// export, each frame consumes two records and draws the second; the last record is never
		// skipped, so every frame draws one.
		for (int i = 0; i < skip; i++)
		{
			if (datas.size() <= 1)
			{
				break;
			}
			data = datas.remove(0);
			buffer.add(data);
			nextProgress();
		}

		// The record actually drawn; if skipping stopped with one record left, this is that last
		// record.
		data = datas.remove(0);

		int diameter = 2 * nodeRadius + 1;

		Point last = null;

		int[] points = new int[Data.getDimension() + 1];

		g2d.setColor(lineColor);
		g2d.setStroke(lineStroke);

		int x = 0;
		int y = 0;
		int i = 0;

		for (i = 0; i < Data.getDimension(); i++)
		{
			// Horizontal offset is displacement times scale from the centre line: -0.171263662 * 3
			// + 100 gives 99.486, truncated to 99, while node i sits at y = i * 70 + 30 with the
			// default spacing and margin.
			x = (int) (data.getDisplacement(i) * scale + leftMargin);
			y = i * nodeSpacing + topMargin;

			if (last == null)
			{
				last = new Point();
			}
			else
			{
				g2d.drawLine(last.x, last.y, x, y);
			}
			last.x = x;
			last.y = y;
			points[i] = x;
		}

		// After the loop, i equals the dimension, so the anchor sits one spacing below the last
		// node at leftMargin, the undisplaced position, and the last segment joins it.
		x = leftMargin;
		y = i * nodeSpacing + topMargin;
		g2d.drawLine(last.x, last.y, x, y);
		points[i] = x;

		g2d.setStroke(nodeStroke);

		for (i = 0; i < Data.getDimension() + 1; i++)
		{
			y = i * nodeSpacing + topMargin;
			g2d.setColor(nodeColors[i]);
			g2d.fillOval(points[i] - nodeRadius, y - nodeRadius, diameter,
					diameter);
		}

		buffer.add(data);
		nextProgress();
	}

	private void endPlay()
	{
		timer.stop();
		exporting = false;
		// buffer is appended after whatever remains; after a full run datas is empty, so the file
		// order comes back, and the bar is reset for the restored count.
		datas.addAll(buffer);
		buffer.clear();
		resetProgress(datas.size());
		openDataMenuItem.setEnabled(true);
		startDisplayMenuItem.setEnabled(true);
		exportAnimationMenuItem.setEnabled(true);
	}

	private void exit()
	{
		if (JOptionPane.showConfirmDialog(this, "Are you sure to exit?", "Exit",
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
		{
			this.setDefaultCloseOperation(EXIT_ON_CLOSE);
			System.exit(0);
		}
		else
		{
			// Declining must keep the frame open: JFrame applies its default close operation after
			// window listeners run, and the default would hide the window.
			this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		}
	}

	public void exportAnimationToFile()
	{
		JFileChooser fc = new JFileChooser(".");

		FilesFilter ff = new FilesFilter();
		ff.addExtension("gif", "Animation");
		ff.attachToFileChooser(fc);

		fc.setDragEnabled(true);
		int result = fc.showSaveDialog(this);
		if (result == JFileChooser.APPROVE_OPTION)
		{
			File file = fc.getSelectedFile();

			// Names without a gif extension get .gif appended, so clip becomes clip.gif before the
			// existence check.
			if (!FilesFilter.getFileExtension(file).equals("gif"))
			{
				file = new File(file.getAbsolutePath() + ".gif");
			}

			boolean write = !file.exists();

			if (!write)
			{
				write = JOptionPane.showConfirmDialog(this,
						"Are you sure to overwrite the old file?",
						"Old File Exists", JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION;
			}

			if (write)
			{
				this.openDataMenuItem.setEnabled(false);
				this.exportAnimationMenuItem.setEnabled(false);
				this.startDisplayMenuItem.setEnabled(false);
				// Encoding runs off the event dispatch thread; the exporter re-enables the menus
				// through endPlay when it finishes or fails.
				new Thread(new AnimationExporter(file)).start();
			}
		}
	}

	public JMenuItem getExportAnimationMenuItem()
	{
		return exportAnimationMenuItem;
	}

	public JMenuItem getOpenDataMenuItem()
	{
		return openDataMenuItem;
	}

	public int getSkip()
	{
		return skip;
	}

	public JMenuItem getStartDisplayMenuItem()
	{
		return startDisplayMenuItem;
	}

	public boolean isExporting()
	{
		return exporting;
	}

	private void loadData(File file)
	{
		try
		{
			reader.setDataFile(file);
			reader.read();
		}
		catch (FileNotFoundException e)
		{
			JOptionPane.showMessageDialog(this, e.getMessage(), "Error",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	private void nextProgress()
	{
		this.progress.setValue(this.progress.getValue() + 1);
	}

	private void prepareProgress()
	{
		this.progress.setIndeterminate(true);
	}

	private void resetCanvasSize()
	{
		// Centres the chain: leftMargin is the canvas middle, and topMargin splits the leftover
		// height. With a 300-pixel-high canvas, (300 - 3 * 70) / 2 = 45 puts the top node at 45
		// and the anchor at 255.
		this.leftMargin = this.size.width / 2;
		this.topMargin = (this.size.height - Data.getDimension()
				* this.nodeSpacing) / 2;
	}

	private void resetProgress(int steps)
	{
		this.progress.setIndeterminate(false);
		this.progress.setValue(0);
		// With n records the maximum is n - 1, and nextProgress adds one per consumed record, so
		// the bar fills one record early; the bar's model clamps later steps.
		this.progress.setMaximum(steps - 1);
	}

	public void setSkip(int skip)
	{
		this.skip = skip;
	}

	public class AnimationExporter implements Runnable
	{
		private File	file;

		public AnimationExporter(File file)
		{
			this.file = file;
		}

		public void run()
		{
			// Image size is fixed from the canvas when export starts; a later resize changes the
			// drawing margins but not the frame size.
			Dimension size = canvas.getSize();
			AnimatedGifEncoder encoder = new AnimatedGifEncoder();
			try
			{
				encoder.setSize(size.width, size.height);
				encoder.setDelay(INTERVAL);
				encoder.setQuality(20);
				// A false result from start is turned into an IOException so it takes the shared
				// error path.
				if (!encoder.start(file.getCanonicalPath()))
				{
					throw new IOException("Cannot write " + file);
				}

				// The progress reset runs on the event dispatch thread and completes before
				// exporting is set, so the exported records advance the bar from zero.
				SwingUtilities.invokeAndWait(() -> resetProgress(datas.size()));
				exporting = true;
				skip = 1;

				// Records are checked before each frame, so drawData is never called here with an
				// empty list, and endPlay waits until after finish.
				while (!datas.isEmpty())
				{
					BufferedImage image = new BufferedImage(size.width,
							size.height, BufferedImage.TYPE_4BYTE_ABGR);
					// Drawing runs on the event dispatch thread, beside painting and resizing.
					SwingUtilities.invokeAndWait(() ->
					{
						exportGraphics = image.createGraphics();
						drawData(exportGraphics);
						exportGraphics.dispose();
					});

					encoder.addFrame(image);
				}

				if (!encoder.finish())
				{
					throw new IOException("Cannot write " + file);
				}
				exportGraphics = null;
				skip = 0;
				SwingUtilities.invokeLater(() ->
				{
					endPlay();

					JOptionPane.showMessageDialog(Displayer.this,
							"Animation has been saved.", "Finished",
							JOptionPane.INFORMATION_MESSAGE);
				});
			}
			catch (IOException | InterruptedException | InvocationTargetException e)
			{
				// On failure endPlay still runs, appending the drawn records in buffer after any
				// not yet reached, and the error message is shown.
				skip = 0;
				SwingUtilities.invokeLater(() ->
				{
					endPlay();
					JOptionPane.showMessageDialog(Displayer.this, e.getMessage(),
							"Error", JOptionPane.ERROR_MESSAGE);
				});
			}
		}
	}
}
