package net.talnolia.auth.vmodem;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * This class handles the logging of the vModem. It supports logging into file, stdout or both if both provided.
 *
 */
class Log {
  /**
   * Writes check this name rather than writer_, so open() must succeed before any write when a
   * name is set.
   */
  private String            logfile_;       /**< The filename for the log. If null, not logging to file. */
  private boolean           verbose_;       /**< true if select verbose */
  private PrintWriter       writer_;        /**< The output stream. */
  
  /**
   * Constructor.
   * @param logfile Log filename (for no log file set null)
   * @param verbose Verbose flag
   */
  Log( String logfile, boolean verbose ) {
    logfile_      =   logfile;
    verbose_      =   verbose;
  }

  /**
   * Open the logfile. Just in case user wants more than 1 files use this multiple times. Nested logging is not supported.
   * @return true if ok, false if error
   */
  boolean open(){
    // With no file name, open() succeeds and output goes only to stdout.
    if ( null != logfile_ ) {
      try {
        // Creates or truncates the file; FileNotFoundException is caught as an IOException.
        writer_ =   new PrintWriter(logfile_);
      }
      catch ( IOException exp ) {
        System.err.println( "Open log file failed: " + exp.getMessage() );
        return false;
      }
    }
    return true;
  }
  
  /**
   * Open the logfile. Just in case user wants more than 1 files use this multiple times. Nested logging is not supported.
   * @param logfile The new log file name
   * @return true if ok, false if error
   */
  boolean open( String logfile ) {
    // open(null) turns file logging off for later writes.
    logfile_ = logfile;
    return open();
  }
  
  /**
   * Close the log file. 
   * @return true on ok, false on close error
   */
  boolean close() {
    try {
      if ( null!=writer_ ) {
        writer_.close();
      }
      return true;
    }
    catch (Exception ex ) { /*Ignore */ }
    return false;
  }
  
  /**
   * Write to log file, and forced to print out to stdout as well.
   * @param line The line to write
   * @param out Print to stdout even when not verbose
   */
  void write( String line, boolean out ) {
    if( null!=logfile_ ) {
      writer_.println(line);
    }

    // The out flag forces stdout even when not verbose.
    if( verbose_ || out ) {
      System.out.println(line);
    }
  }

  /**
   * Write to log file.
   * @param line The line to write.
   */
  void write( String line ) {
    if( null!=logfile_ ) {
      writer_.println(line);
    }

    if( verbose_ ) {
      System.out.println(line);
    }
  }
  
  /**
   * Write to stdout, only when verbose.
   * @param line The line to write.
   */
  void out( String line ) {
    // Never touches the log file.
    if( verbose_ ) {
      System.out.println(line);
    }
  }  
}
