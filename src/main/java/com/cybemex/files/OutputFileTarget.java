/*
 * Derives an output file beside the input by replacing the input name's last extension with a
 * suffix. For example, data.qif with suffix "csv" becomes data.csv in the same directory. A source
 * without a file leaves every field unset.
 */
package com.cybemex.files;

import com.cybemex.util.InstallLocation;
import java.io.File;
import java.io.OutputStream;

public class OutputFileTarget
 {
  public String outputName;	/* output file name with suffix */
  public File file;				/* File object for the output file */
  public OutputStream output;	/* Stream to write file content */
  public boolean testMode = false;
  protected OutputFileTarget(LoggedFileSource source, String suffix)
    {
	 File inputFile;
	 if( (inputFile = source.file) == null)
	   return;

	 outputName = source.file.getName();
	 // For a name with no dot, lastIndexOf returns -1 and substring throws
	 // StringIndexOutOfBoundsException.
	 outputName = outputName.substring(0, outputName.lastIndexOf("."));
	 outputName += "."+suffix;
	 this.file = new File(inputFile.getParentFile(), outputName);

	 testMode = InstallLocation.installDirExists() && source.file.toString().contains("testfiles");
	}

  public final String getBaseName()
   {
	String src;
	src = file.getName();
	src = src.substring(0, src.lastIndexOf("."));
	return src;
   }
 }
