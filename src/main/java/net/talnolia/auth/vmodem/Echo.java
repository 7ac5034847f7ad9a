package net.talnolia.auth.vmodem;

/**
 * This class runs the echo sequence: N echo packets with their response times.
 *
 */
class Echo {
  private Com     com_;   /**< Link to the server */
  private Log     log_;   /**< The log */
  private byte[]  code_;  /**< Echo request code */
  private int     n_;     /**< Number of packets */

  /** Constructor. */
  Echo( Com com, Log log, byte[] code, int n ) {
    com_    =   com;
    log_    =   log;
    code_   =   code;
    n_      =   n;
  }

  /** @param code Echo request code, for the heading */
  void caption( byte[] code ) {
    log_.write( "Echo sequence, code " + new String( code ), true );
  }

  /** Request the packets and log each with its response time. */
  void run() {
    for( int i = 1; i <= n_; i++ ) {
      Transaction t = new Transaction( code_, new byte[ 128 ] );
      if( com_.exchange( t, "PSTOP".getBytes() ) ) {
        log_.write( "Packet " + i + ": " + ( t.arrival - t.departure ) + " ms " + new String( t.getResponse() ) );
      }
      else {
        log_.write( "Packet " + i + ": timeout" );
      }
    }
  }
}
