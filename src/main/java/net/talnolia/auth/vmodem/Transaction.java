package net.talnolia.auth.vmodem;

import java.util.Arrays;

/**
 * This class keeps all parameters of a single transaction (Send/Response).
 *
 */

class Transaction {
  /**
   * The Code/Request byte array
   */
  byte[]  code;
  
  /**
   * The response byte array
   */
  byte[]  response;
  
  /**
   * Departure time in [msec]
   */
  long    departure;
  
  /**
   * Arrival time in [msec]
   */
  long    arrival;
  
  /**
   * Size of response. Useful if allocated the largest expected buffer
   */
  int    size;

  /**
   * Get the not allocated array with the response up to the size of received data.
   * @return Valid bytes array
   */
  byte[] getResponse() {
    // Returns only the first size bytes, e.g. a 1024-byte buffer with size 37 gives 37 bytes. A
    // size larger than the buffer pads with zeros.
    return Arrays.copyOf(response, size);
  }
  
  /**
   * Constructor
   * @param code Code/Request
   * @param response response
   */
  Transaction( byte[] code, byte[] response ) {
    this.code         =   code;
    this.response     =   response;
    // Times and size stay zero until an exchange fills them in.
    this.arrival      =   0;
    this.departure    =   0;
    this.size         =   0;
  }
}
