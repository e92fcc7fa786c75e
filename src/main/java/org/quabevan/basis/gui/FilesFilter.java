package org.quabevan.basis.gui;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter that shows directories and the files of the added extensions.
 */
public class FilesFilter extends FileFilter
{
	/**
	 * The lower-case text after the last dot of the file's name, or "" when there is none.
	 */
	public static String getFileExtension(File file)
	{
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
	}

	private Set<String>	extensions	= new HashSet<String>();
	private String		description	= "";

	@Override
	public boolean accept(File file)
	{
		return file.isDirectory()
				|| this.extensions.contains(getFileExtension(file));
	}

	public void addExtension(String extension, String description)
	{
		this.extensions.add(extension.toLowerCase());
		this.description += (this.description.isEmpty() ? "" : ", ")
				+ description + " (*." + extension + ")";
	}

	public void attachToFileChooser(JFileChooser fc)
	{
		fc.addChoosableFileFilter(this);
		fc.setFileFilter(this);
	}

	@Override
	public String getDescription()
	{
		return this.description;
	}
}
