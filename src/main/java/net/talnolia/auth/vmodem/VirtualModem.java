/*
 * Parses the command line, then runs at most one request sequence over a shared Com instance. main
 * builds the option table in the constructor, calls getCmdOptions to fill line, and only then
 * calls commandDispatcher, which reads line. The dispatcher opens a Log, applies timeout and speed
 * to com, runs the first matching sequence with com opened around it, and closes the log. A failed
 * parse or a failed log open ends main before any sequence runs.
 */
package net.talnolia.auth.vmodem;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Virtual Modem (init point)
 *
 */
public class VirtualModem {
  /**
   * Stays null until getCmdOptions parses successfully, and commandDispatcher dereferences it.
   */
  CommandLine         line;
  CommandLineParser   parser      =   new DefaultParser();
  Options             options     =   new Options();
  HelpFormatter       formatter   =   new HelpFormatter();
  /**
   * Shared by every sequence object; timeout and speed are applied to it before any of them is
   * built.
   */
  Com                 com         =   new Com();
  Log                 log;
  
  public VirtualModem( ) {
    Option verb     =   new Option( "v", "verbose", false, "Be more verbose");
    Option help     =   new Option( "h", "help", false, "Print this message");
    Option timeout  =   Option.builder("t").longOpt("timeout").hasArg().valueSeparator('=').desc("Select timeout in [sec]").build();
    Option speed    =   Option.builder("s").longOpt("speed").hasArg().valueSeparator('=').desc("Select speed in [bps]").build();
    Option log      =   Option.builder("l").longOpt("log").hasArg().desc("Log file name").build();
    // numberOfArgs fixes how many values getOptionValues returns, and the dispatcher reads them by
    // position: "-e ABC 3" gives {"ABC", "3"}.
    Option echo     =   Option.builder("e").longOpt("echo").numberOfArgs(2).desc("Request echo sequence").build();
    Option aqr      =   Option.builder("a").longOpt("aqr").numberOfArgs(3).desc("Request aqr sequence").build();
    Option img      =   Option.builder("g").longOpt("img").numberOfArgs(3).desc("Request an image sequence").build();
    Option gps      =   Option.builder("p").longOpt("gps").numberOfArgs(5).desc("Request a GPS sequence").build();

    options.addOption(verb);
    options.addOption(help);
    options.addOption(timeout);
    options.addOption(speed);
    options.addOption(log);
    options.addOption(echo);
    options.addOption(aqr);
    options.addOption(img);
    options.addOption(gps);
  }
  
  /**
   * Prints the parser's message and returns false when the arguments don't fit the option table,
   * such as an option given fewer than its required values.
   */
  private boolean getCmdOptions( String[] args ) {
    try {
      line = parser.parse( options, args );
      return true;
    }
    catch( ParseException exp ) {
      System.err.println( "Parsing command line failed: " + exp.getMessage() );
      return false;
    }
  }
  
  private boolean commandDispatcher() {
    boolean verbose = false;
    if ( line.hasOption( "verbose" ) ) {
      verbose = true;
    }
    
    // Without the log option, Log gets null, so open creates no file and output goes to stdout
    // only when verbose.
    if ( line.hasOption( "log" ) ) {
      log     =   new Log( line.getOptionValue( "log" ), verbose );
    }
    else {
      log     =   new Log( null, verbose );
    }

    // The log is opened before help is handled, so a bad log path stops even the help output.
    if( !log.open() ) {
      return false;
    }
    
    if ( line.hasOption( "timeout" ) ) {
      com.timeout( Integer.parseInt( line.getOptionValue( "timeout" ) ) );
    }

    if ( line.hasOption( "speed" ) ) {
      com.speed( Integer.parseInt( line.getOptionValue( "speed" ) ) );
    }
 
    // The else-if chain runs only the first option found in this order, so "-h -e X 1" prints help
    // only.
    if ( line.hasOption( "help" ) ) {
      formatter.printHelp("virtualModem", options);
    }
    else 
    if ( line.hasOption( "echo" ) ) {
      // getBytes uses the platform default charset to turn the first value into the request bytes.
      byte[]  code = line.getOptionValues("echo")[0].getBytes();
      Echo    e;
      e = new Echo( com, log, code, Integer.valueOf(line.getOptionValues("echo")[1]) );
      // If com fails to open, the sequence is skipped but the method still returns true.
      if( com.open() ) {
        e.caption( code );
        e.run();
        com.close();
      }      
    }
    else
    if ( line.hasOption( "aqr" ) ) {
      byte[]  ack = line.getOptionValues("aqr")[0].getBytes();
      byte[]  nack = line.getOptionValues("aqr")[1].getBytes();
      AQR     a;
      a = new AQR( com, log, ack, nack, Integer.valueOf(line.getOptionValues("aqr")[2]) );
      if( com.open() ) {
        a.caption( ack, nack );
        a.run();
        com.close();
      }      
    }
    else
    if ( line.hasOption( "img" ) ) {
      byte[]  code = line.getOptionValues("img")[0].getBytes();
      Image   im;
      im = new Image( com, log, code, line.getOptionValues("img")[1], Integer.valueOf(line.getOptionValues("img")[2]) );
      if( com.open() ) {
        im.caption( code );
        im.run();
        com.close();
      }      
    }
    else
    if ( line.hasOption( "gps" ) ) {
      byte[]  code = line.getOptionValues("gps")[0].getBytes();
      GPS     g;
      Image   im;
      g = new GPS( com, log, code, Integer.valueOf(line.getOptionValues("gps")[1]), Integer.valueOf(line.getOptionValues("gps")[2]), Integer.valueOf(line.getOptionValues("gps")[3]) );
      // Built with null code and a count of 1; its code is set from the string returned by the GPS
      // run before Image runs.
      im = new Image( com, log, null, line.getOptionValues("gps")[4], 1 );
      if( com.open() ) {
        g.caption();
        im.code(g.run().getBytes());
        im.run();
        com.close();
      }      
    }
    
    // Reached after every branch, help included, so a log file opened above is always closed.
    log.close();
    return true;
  }

  /**
   * Virtual Modem
   * @param args Command line arguments
   */
  public static void main( String[] args ) {
    VirtualModem vmodem   = new VirtualModem( );

    if( !vmodem.getCmdOptions( args ) ) {
      return;
    }
    
    if( !vmodem.commandDispatcher() ) {
      return;
    }
    
  }
  
}
