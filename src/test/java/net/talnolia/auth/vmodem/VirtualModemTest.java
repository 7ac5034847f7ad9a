/*
 * Tests run VirtualModem.main with a log file in a temporary folder and check the logged lines or
 * the JPEG files written; two tests call AQR.valid and GPS.track directly, with no connection.
 */
package net.talnolia.auth.vmodem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs each sequence through VirtualModem, with the modem stand-in as the server.
 *
 */
public class VirtualModemTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Run the program with a log file; return the log's lines. */
  private List<String> run( String args ) throws Exception {
    File log = new File( tmp.getRoot(), "run.log" );
    // Arguments are split on single spaces, so the temporary folder path must contain none.
    VirtualModem.main( ( "-l " + log + " " + args ).split( " " ) );
    return Files.readAllLines( log.toPath() );
  }

  @Test
  public void echoLogsPacketsAndTimeouts() throws Exception {
    List<String> lines = run( "-e E1234 2" );
    // One heading line plus one line per packet.
    assertEquals( 3, lines.size() );
    assertTrue( lines.get( 2 ).matches( "Packet 2: \\d+ ms PSTART \\d\\d-\\d\\d-\\d{4} \\d\\d-\\d\\d-\\d\\d PC \\d\\d PSTOP" ) );
    // The server gives no answer to an X request, so after the one-second timeout only a timeout
    // line is logged.
    assertEquals( "[Echo sequence, code X1234, Packet 1: timeout]", run( "-t 1 -e X1234 1" ).toString() );
  }

  @Test
  public void arqKeepsOnlyCorrectPacketsAndStopsWithoutAnswer() throws Exception {
    List<String> lines = run( "-a Q1234 R1234 3" );
    assertEquals( 4, lines.size() );
    for( String line : lines.subList( 1, 4 ) ) {
      // Each packet line holds the response text, so the FCS pattern is found inside the log line
      // itself.
      assertTrue( line, AQR.valid( line ) );
    }
    // NACKs with code X get no answer, so the first damaged packet stops the sequence early.
    lines = run( "-t 1 -a Q1234 X1234 50" );
    assertTrue( lines.size() < 51 );
    assertTrue( lines.get( lines.size() - 1 ).endsWith( "no answer, sequence stopped" ) );
  }

  @Test
  public void fcsCatchesDamagedPacket() {
    // Fifteen A's XOR to 65, and 65 XOR 'B' (66) is 3, matching 003; with 'C' (67) it is 2.
    assertTrue( AQR.valid( "PSTART <AAAAAAAAAAAAAAAB> 003 PSTOP" ) );
    assertFalse( AQR.valid( "PSTART <AAAAAAAAAAAAAAAC> 003 PSTOP" ) );
  }

  @Test
  public void imagesAreNumberedJpegsAndTimeoutWritesNone() throws Exception {
    // With two images, the number goes before the extension: cam1.jpg and cam2.jpg.
    run( "-g M1234 " + tmp.getRoot() + "/cam.jpg 2" );
    assertNotNull( ImageIO.read( new File( tmp.getRoot(), "cam1.jpg" ) ) );
    assertNotNull( ImageIO.read( new File( tmp.getRoot(), "cam2.jpg" ) ) );
    run( "-t 1 -g X1234 " + tmp.getRoot() + "/none.jpg 1" );
    assertFalse( new File( tmp.getRoot(), "none.jpg" ).exists() );
  }

  @Test
  public void gpsKeepsPointsAndWritesMap() throws Exception {
    List<String> lines = run( "-p P1234 1000099 4 10 " + tmp.getRoot() + "/map.jpg" );
    assertEquals( 6, lines.size() );
    assertTrue( lines.get( 4 ).startsWith( "Position 4:" ) );
    assertNotNull( ImageIO.read( new File( tmp.getRoot(), "map.jpg" ) ) );
  }

  @Test
  public void gpsConvertsAndSpacesPositions() {
    String fix   = ",4012.3456,N,02205.0500,E,1\r\n";
    String trace = "$GPGGA,120000.000" + fix + "$GPGGA,120005.000" + fix + "$GPGGA,120010.000" + fix + "$GPGGA,120020.000" + fix;
    // At 10 s spacing, the fixes at 12:00:00 and 12:00:10 are kept, then the two-point limit is
    // reached; 02205.0500 becomes 220503 and 4012.3456 becomes 401220.
    assertEquals( "T=220503401220T=220503401220", new GPS( null, new Log( null, false ), null, 0, 2, 10 ).track( trace ) );
  }
}
