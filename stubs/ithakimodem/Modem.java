/*
 * Stand-in for the course's virtual-modem library and for the test server behind it, which no
 * registry serves; the real library jar replaces it. It answers in this process, as the server
 * would, no faster than the set speed; an unknown request gets no answer.
 */
package ithakimodem;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/** The virtual modem, with the server on its other end. */
public class Modem {
  private int           speed_    = 80000;
  private int           timeout_  = 2000;
  private byte[]        out_      = new byte[ 0 ];
  private int           pos_;
  private long          start_;
  private StringBuilder request_  = new StringBuilder();
  private Random        random_   = new Random();
  private int           count_;
  private String        head_;
  private char[]        letters_;
  private int           fcs_;

  /** @param bps Speed in [bps] */
  public void setSpeed( int bps ) {
    speed_ = bps;
  }

  /** @param ms Timeout in [msec] */
  public void setTimeout( int ms ) {
    timeout_ = ms;
  }

  /** Dial; the server sends its welcome text. */
  public boolean open( String name ) {
    send( ( "Stand-in server " + name + " " + LocalDateTime.now() + "\r\n\n\n" ).getBytes() );
    return "ithaki".equals( name );
  }

  /** Send bytes; a request ends with '\r'. */
  public boolean write( byte[] bytes ) {
    for( byte b : bytes ) {
      if( b != '\r' ) {
        request_.append( (char) b );
      }
      else {
        send( answer( request_.toString() ) );
        request_.setLength( 0 );
      }
    }
    return true;
  }

  /** @return The next byte, when the speed lets it arrive, or -1 after the timeout */
  public int read() {
    try {
      if( pos_ >= out_.length ) {
        Thread.sleep( timeout_ );
        return -1;
      }
      Thread.sleep( Math.max( 0, start_ + ( pos_ + 1 ) * 8000L / speed_ - System.currentTimeMillis() ) );
    }
    catch( InterruptedException exp ) {
      return -1;
    }
    return out_[ pos_++ ] & 0xFF;
  }

  /** Hang up. */
  public void close() {
    out_ = new byte[ 0 ];
  }

  private void send( byte[] answer ) {
    if( null != answer ) {
      out_    = answer;
      pos_    = 0;
      start_  = System.currentTimeMillis();
    }
  }

  private byte[] answer( String req ) {
    char    kind  = req.isEmpty() ? ' ' : req.charAt( 0 );
    String  now   = String.format( "%1$td-%1$tm-%1$tY %1$tH-%1$tM-%1$tS", LocalDateTime.now() );
    Matcher route = Pattern.compile( "R=(\\d)(\\d{4})(\\d{2})" ).matcher( req );
    if( kind == 'E' ) {
      return String.format( "PSTART %s PC %02d PSTOP", now, count_++ % 100 ).getBytes();
    }
    if( kind == 'Q' ) {
      head_    = String.format( "PSTART %s PC %02d", now, count_++ % 100 );
      letters_ = new char[ 16 ];
      fcs_     = 0;
      for( int i = 0; i < 16; i++ ) {
        letters_[ i ] = (char) ( 'A' + random_.nextInt( 26 ) );
        fcs_ ^= letters_[ i ];
      }
    }
    if( ( kind == 'Q' || kind == 'R' ) && null != letters_ ) {
      char[] sent = letters_.clone();
      int    i    = random_.nextInt( 16 );
      if( random_.nextInt( 4 ) == 0 ) {
        sent[ i ] = (char) ( 'A' + ( sent[ i ] - 'A' + 1 + random_.nextInt( 25 ) ) % 26 );
      }
      return String.format( "%s <%s> %03d PSTOP", head_, new String( sent ), fcs_ ).getBytes();
    }
    if( kind == 'P' && route.find() ) {
      int           x     = Integer.parseInt( route.group( 1 ) );
      StringBuilder trace = new StringBuilder( "START ITHAKI GPS TRACKING\r\n" );
      for( int i = 0; i < Integer.parseInt( route.group( 3 ) ); i++ ) {
        double step = ( Integer.parseInt( route.group( 2 ) ) + i ) * 0.004;
        trace.append( String.format( Locale.ROOT, "$GPGGA,%1$tH%1$tM%1$tS.000,%2$09.4f,N,%3$010.4f,E,1,08,1.0,50.0,M\r\n",
                                     LocalTime.now().plusSeconds( i ), 4000 + x + step, 2200 + 2 * x + step ) );
      }
      return trace.append( "STOP ITHAKI GPS TRACKING\r\n" ).toString().getBytes();
    }
    if( kind != 'M' && kind != 'G' && !( kind == 'P' && req.contains( "T=" ) ) ) {
      return null;
    }
    BufferedImage         img = new BufferedImage( 320, 140, BufferedImage.TYPE_INT_RGB );
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int                   y   = 4;
    for( String line : ( now + "\n" + req ).split( "\n|(?=T=)" ) ) {
      img.getGraphics().drawString( line, 10, y += 16 );
    }
    try {
      ImageIO.write( img, "jpg", out );
    }
    catch( IOException exp ) {
      return null;
    }
    return out.toByteArray();
  }
}
