package net.talnolia.auth.vmodem;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class runs the ARQ sequence: N packets checked by their FCS, with NACK re-sends.
 *
 */
class AQR {
  private Com     com_;   /**< Link to the server */
  private Log     log_;   /**< The log */
  private byte[]  ack_;   /**< ACK code */
  private byte[]  nack_;  /**< NACK code */
  private int     n_;     /**< Number of packets */

  /** Constructor. */
  AQR( Com com, Log log, byte[] ack, byte[] nack, int n ) {
    com_    =   com;
    log_    =   log;
    ack_    =   ack;
    nack_   =   nack;
    n_      =   n;
  }

  /** Write the heading with both codes. */
  void caption( byte[] ack, byte[] nack ) {
    log_.write( "ARQ sequence, ACK " + new String( ack ) + ", NACK " + new String( nack ), true );
  }

  /** Receive the packets, sending NACK until each one's FCS holds; stop at a timeout. */
  void run() {
    for( int i = 1; i <= n_; i++ ) {
      Transaction t     = new Transaction( ack_, new byte[ 128 ] );
      boolean     ok    = com_.exchange( t, "PSTOP".getBytes() );
      long        start = t.departure;
      int         nacks = 0;
      while( ok && !valid( new String( t.getResponse() ) ) ) {
        t.code = nack_;
        ok     = com_.exchange( t, "PSTOP".getBytes() );
        nacks++;
      }
      if( !ok ) {
        log_.write( "Packet " + i + ": no answer, sequence stopped" );
        return;
      }
      log_.write( "Packet " + i + ": " + ( t.arrival - start ) + " ms, " + nacks + " NACK " + new String( t.getResponse() ) );
    }
  }

  /** @return true if the XOR of the packet's 16 characters equals its FCS */
  static boolean valid( String packet ) {
    Matcher m   = Pattern.compile( "<(.{16})> (\\d{3})" ).matcher( packet );
    int     xor = 0;
    if( !m.find() ) {
      return false;
    }
    for( char c : m.group( 1 ).toCharArray() ) {
      xor ^= c;
    }
    return xor == Integer.parseInt( m.group( 2 ) );
  }
}
