package net.talnolia.auth.vmodem;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * This class runs the image sequence: N camera images saved as JPEG files.
 *
 */
class Image {
  private Com     com_;   /**< Link to the server */
  private Log     log_;   /**< The log */
  private byte[]  code_;  /**< Image request code */
  private String  file_;  /**< File name, numbered when n is more than 1 */
  private int     n_;     /**< Number of images */

  /** Constructor; a null code is given later with code(). */
  Image( Com com, Log log, byte[] code, String file, int n ) {
    com_    =   com;
    log_    =   log;
    code_   =   code;
    file_   =   file;
    n_      =   n;
  }

  /** @param code Image request code, for the heading */
  void caption( byte[] code ) {
    log_.write( "Image sequence, code " + new String( code ), true );
  }

  /** @param code Image request code */
  void code( byte[] code ) {
    code_ = code;
  }

  /** Request the images and save each one that ends as a JPEG. */
  void run() {
    for( int i = 1; i <= n_; i++ ) {
      Transaction t     = new Transaction( code_, new byte[ 1 << 18 ] );
      String      name  = n_ == 1 ? file_ : file_.replaceFirst( "(\\.[^./]*)?$", i + "$1" );
      if( !com_.exchange( t, new byte[] { (byte) 0xFF, (byte) 0xD9 } ) ) {
        log_.write( name + ": no image came" );
        continue;
      }
      try {
        Files.write( Paths.get( name ), t.getResponse() );
        log_.write( name + ": " + t.size + " bytes, " + ( t.arrival - t.departure ) + " ms" );
      }
      catch( IOException exp ) {
        log_.write( name + ": write failed: " + exp.getMessage() );
      }
    }
  }
}
