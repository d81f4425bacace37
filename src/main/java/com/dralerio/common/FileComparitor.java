/*
 * Orders files for the picker list: directories come before non-directories, and two entries of
 * the same kind are ordered by File.compareTo on their paths.
 */
package com.dralerio.common;

import java.io.File;
import java.util.Comparator;

public class FileComparitor implements Comparator<File>
{

	@Override
	public int compare(File obj1, File obj2) 
	{
		int ret = 1;
		
		if (obj1.getName() != "..")
		{
			if (obj1.getName() == "..")
				ret = -1;
			else if ((obj1.isDirectory() == true) && (obj2.isDirectory() == false))
				ret = -1;
			else if ((obj1.isDirectory() == false) && (obj2.isDirectory() == true))
				ret = 1;
			else
				ret = obj1.compareTo(obj2);
		}

		return ret;
	}

}
