package org.quabevan.basis;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Reads a text file line by line on the calling thread and hands each line to readLine.
 */
public abstract class DataReader
{
	private File	dataFile;

	public void setDataFile(File dataFile)
	{
		this.dataFile = dataFile;
	}

	/**
	 * The file is opened before readPrepare, so a missing file throws and loads nothing.
	 */
	public void read() throws FileNotFoundException
	{
		BufferedReader in = new BufferedReader(new FileReader(this.dataFile));
		try (in)
		{
			readPrepare();
			for (String line = in.readLine(); line != null; line = in.readLine())
			{
				readLine(line);
			}
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		readFinished();
	}

	protected abstract void readPrepare();

	protected abstract void readLine(String line);

	protected abstract void readFinished();
}
