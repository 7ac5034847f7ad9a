package net.talnolia.auth.vmodem;

import ithakimodem.Modem;
import java.util.Arrays;

/**
 * This class is the link to the remote test server through the virtual modem.
 *
 */
class Com {
  private Modem   modem_;             /**< The modem, made on open */
  private int     speed_    = 80000;  /**< Speed in [bps] */
  private int     timeout_  = 2;      /**< Timeout in [sec] */

  /** @param bps Speed in [bps], applied on open */
  void speed( int bps ) {
    speed_ = bps;
  }

  /** @param sec Timeout in [sec], applied on open */
  void timeout( int sec ) {
    timeout_ = sec;
  }

  /**
   * Dial the server and read its welcome text.
   * @return true if the dial worked
   */
  boolean open() {
    modem_ = new Modem();
    modem_.setSpeed( speed_ );
    modem_.setTimeout( timeout_ * 1000 );
    if( !modem_.open( "ithaki" ) ) {
      return false;
    }
    receive( new Transaction( null, new byte[ 4096 ] ), "\r\n\n\n".getBytes() );
    return true;
  }

  /** Close the modem. */
  void close() {
    modem_.close();
  }

  /**
   * Send the code and '\r', then read the answer.
   * @param t The transaction, its response buffer allocated
   * @param end The bytes that end the answer
   * @return true if the answer ended with end
   */
  boolean exchange( Transaction t, byte[] end ) {
    byte[] request = Arrays.copyOf( t.code, t.code.length + 1 );
    request[ t.code.length ] = '\r';
    modem_.write( request );
    t.departure = System.currentTimeMillis();
    return receive( t, end );
  }

  /** Read into the response until end, a full buffer or a timeout; true if end came. */
  private boolean receive( Transaction t, byte[] end ) {
    boolean found = false;
    int     b;
    t.size        = 0;
    while( !found && t.size < t.response.length && -1 != ( b = modem_.read() ) ) {
      t.response[ t.size++ ] = (byte) b;
      found = t.size >= end.length && Arrays.equals( t.response, t.size - end.length, t.size, end, 0, end.length );
    }
    t.arrival     = System.currentTimeMillis();
    return found;
  }
}
