package net.talnolia.auth.vmodem;

/**
 * This class runs the GPS sequence: it turns a GPS trace into the T= parameters of a map request.
 *
 */
class GPS {
  private Com     com_;     /**< Link to the server */
  private Log     log_;     /**< The log */
  private byte[]  code_;    /**< GPS request code */
  private int     route_;   /**< Route XPPPPLL */
  private int     points_;  /**< Most positions kept */
  private int     seconds_; /**< Least time between kept positions in [sec] */

  /** Constructor. */
  GPS( Com com, Log log, byte[] code, int route, int points, int seconds ) {
    com_      =   com;
    log_      =   log;
    code_     =   code;
    route_    =   route;
    points_   =   points;
    seconds_  =   seconds;
  }

  /** Write the heading. */
  void caption() {
    log_.write( "GPS sequence, code " + new String( code_ ) + ", route " + route_ + ", " + points_ + " points " + seconds_ + " s apart", true );
  }

  /** @return The map request: the code and a T= parameter per kept position of the trace */
  String run() {
    Transaction t = new Transaction( ( new String( code_ ) + "R=" + route_ ).getBytes(), new byte[ 8192 ] );
    com_.exchange( t, "STOP ITHAKI GPS TRACKING\r\n".getBytes() );
    return new String( code_ ) + track( new String( t.getResponse() ) );
  }

  /** @return A T=AABBCCDDEEFF per kept $GPGGA position: up to points, seconds apart */
  String track( String trace ) {
    StringBuilder params  =   new StringBuilder();
    int           kept    =   0;
    int           last    =   0;
    for( String line : trace.split( "\r\n" ) ) {
      String[] f = line.split( "," );
      if( kept == points_ || !f[ 0 ].equals( "$GPGGA" ) ) {
        continue;
      }
      int hms  = Integer.parseInt( f[ 1 ].substring( 0, 6 ) );
      int time = hms / 10000 * 3600 + hms / 100 % 100 * 60 + hms % 100;
      if( kept > 0 && ( time - last + 86400 ) % 86400 < seconds_ ) {
        continue;
      }
      String param = "T=" + dms( f[ 4 ] ) + dms( f[ 2 ] );
      kept++;
      last = time;
      log_.write( "Position " + kept + ": " + f[ 1 ] + " " + f[ 2 ] + " " + f[ 4 ] + " " + param );
      params.append( param );
    }
    return params.toString();
  }

  /** @return Degrees, minutes and whole seconds (DDMMSS) of a ddmm.mmmm value */
  private static String dms( String value ) {
    long x = Math.round( Double.parseDouble( value ) * 10000 );
    return String.format( "%02d%02d%02d", x / 1000000, x / 10000 % 100, x % 10000 * 60 / 10000 );
  }
}
