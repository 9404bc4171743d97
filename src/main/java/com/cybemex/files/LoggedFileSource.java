/*
 * Wraps an input stream with its byte length and, when known, the File it came from and a
 * MessageSink for reports. Every constructor ends in init, which records length, file and logger
 * and switches on debug logging when the file name carries a marker. reopen uses file and length
 * to start the file over. logLine and logText print only once logging is on.
 */
package com.cybemex.files;

import com.cybemex.util.MessageSink;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public final class LoggedFileSource
 {
  private InputStream pendingStream;
  public InputStream stream;
  public File file;
  public MessageSink logger;
  public long length;

  private boolean logEnabled;
  private boolean debugLog;


  public LoggedFileSource(File file, MessageSink logger)
   {
	// The banner is skipped for StreamLogger sinks, but the file-not-found report below goes to
	// any non-null logger.
	if(logger != null && !(logger instanceof StreamLogger))
      {
       logger.reportHeader("----------------------------");
       logger.reportError("Reading "+file.getPath());
      }

	try
      {
       // A missing file gives length 0 and leaves stream null, so a later reopen returns false.
       length = file.length();
       stream = new FileInputStream(file);
	  }
	catch (FileNotFoundException e)
      {
       if(logger != null)
         logger.report("ERROR - file not found: "+file.getPath()+"\n");
       System.out.println("FileNotFoundExeception: "+e.getMessage());
      }

    init(file, length, logger);
   }

  public LoggedFileSource(InputStream tap, long size, MessageSink logger)
   {
	this(tap, size, null, logger);
   }

  /**
   * Bytes already read from the file, such as the preview's; the file still names the output.
   */
  public LoggedFileSource(byte[] data, File file, MessageSink logger)
   {
	stream = new ByteArrayInputStream(data);
	init(file, data.length, logger);
   }

  private LoggedFileSource(InputStream tap, long size, File file, MessageSink logger)
   {
	stream = tap;
	// This clears the parameter, not the field, so init stores a null file and reopen returns
	// false for sources built this way.
	file = null;
	init(file, size, logger);
   }

  private void init(File file, long size, MessageSink logger)
   {
	length = size;
	this.file = file;
	this.logger = logger;

	// a file name containing this marker turns on debug logging to the logger
	if(file!= null && file.getName().toLowerCase().contains("generateqiftoolsdebuglog"))
      {
       debugLog = true;
       logEnabled = true;
      }
   }

  public final boolean reopen()
    {
	 if(file != null && length > 0)
       {
		// Files of Integer.MAX_VALUE bytes or more are refused, as are empty ones, by the check
		// above.
		if(length < Integer.MAX_VALUE)
          {
		   try
	        {
			 // Any open stream is closed first, so a successful reopen always gives a fresh stream
			 // positioned at the start of the file.
			 if(stream != null)
			   stream.close();
			 stream = new FileInputStream(file);
			 return true;
	        }
		   catch (FileNotFoundException e) { return false; }
		   catch (IOException e) { return false; }
		  }
       }
	 return false;
	}

  public final void close()
    {
	 try
       {
	    if(stream  !=null)
	       stream.close();

	    stream = null;
	    pendingStream = null;
	   }
	 catch (IOException e)
       {
		System.out.println("Close file error");
       }
	}

  public final boolean isLogEnabled()
   { return logEnabled; }

  public final void enableLogging(boolean yes)
    {
     logEnabled = true; }

  public final String logLine(String text)
   {
	// The text is returned unchanged either way, so a call can wrap an expression. In debug mode
	// it goes to the logger as a header; otherwise it goes to standard out.
	if(!logEnabled) return text;

	if(debugLog)
      {
	   if(logger != null)
	     logger.reportHeader(text);
	  }
	else
      System.out.println(text);


	return text;
   }

  public final String logText(String text)
   {
	if(!logEnabled) return text;

	// Same routing as logLine, but it uses report and print, which add no line break.
	if(debugLog)
      {
	   if(logger != null)
	     logger.report(text);
	  }
	else
      System.out.print(text);

	return text;
   }
 }
