/*
 * Drives the game's MIDlet and canvas through MicroEmulator's headless host. The tests press keys
 * and fire commands through the host's display access, then check the canvas's public fields and
 * the pixels it paints. Every test first runs start, which shares one MIDlet, canvas and display
 * access across tests through static fields. settle makes each key or command finish on the event
 * thread before a check runs. The job tests rely on their name order: job6's OK test leaves 8
 * columns behind, and job7 ends the MIDlet for the tests after it. The rule tests stop the timer
 * and call rotate and getEntropy directly on fields laid by hand.
 */
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.*;

/**
 * Runs the game in MicroEmulator's headless host: one test for each job the game offers, numbered
 * in the order they must run, then the rules they rest on. The MIDlet is started once, and again
 * only after the Exit test ends it.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class vgMIDletTest {
  static vgMIDlet midlet;
  static vgCanvas canvas;
  static DisplayAccess host;

  @Before
  public void start() throws Exception {
    // JUnit calls this before every test, so this check keeps one running MIDlet for all tests and
    // launches a new one only when no MIDlet of this type is current.
    if ( !( MIDletBridge.getCurrentMIDlet() instanceof vgMIDlet ) )
      Headless.main( new String[] { "--appclassloader", "system", "vgMIDlet" } );
    midlet = (vgMIDlet) MIDletBridge.getCurrentMIDlet();
    canvas = midlet.canvas;
    host = MIDletBridge.getMIDletAccess().getDisplayAccess();
    // Lets any display change queued by the launch be handled before the test reads
    // host.getCurrent().
    settle();
  }

  /** Waits until the host's event thread has handled every key and setCurrent queued so far. */
  static void settle() throws InterruptedException {
    // A one-element array, since the anonymous Runnable can only write through a final reference.
    final boolean[] done = { false };
    host.getDisplay().callSerially( new Runnable() {
      public void run() {
        done[0] = true;
      }
    } );
    // Polls every 10 ms for at most 500 rounds, about 5 s, then returns without failing; the
    // assertions that follow catch a host that never got there.
    for ( int i = 0; i < 500 && !done[0]; i++ )
      Thread.sleep( 10 );
  }

  static void key( int keyCode ) throws InterruptedException {
    host.keyPressed( keyCode );
    settle();
  }

  /** Hands the command that the game added under this label to the host, as a soft key does. */
  static void command( Displayable displayable, String label ) throws Exception {
    // getCommands is not public, so it is reached by reflection; every command whose label matches
    // is fired, and no match fires nothing.
    Method getCommands = Displayable.class.getDeclaredMethod( "getCommands" );
    getCommands.setAccessible( true );
    for ( Object command : (Vector) getCommands.invoke( displayable ) )
      if ( ( (Command) command ).getLabel().equals( label ) )
        host.commandAction( (Command) command, displayable );
    settle();
  }

  /** The time between two ticks of the running task, read from its scheduled execution times. */
  static long tickPeriod() throws InterruptedException {
    TimerTask task = canvas.timerTask;
    // Waiting for the first change starts the count at a fresh tick: with ticks at 1000 and 1200
    // ms the result is 200; a task that never runs again gives 0.
    long first = nextTick( task, task.scheduledExecutionTime() );
    return nextTick( task, first ) - first;
  }

  static long nextTick( TimerTask task, long last ) throws InterruptedException {
    // Polls each millisecond for at most 2000 rounds, about 2 s, and returns the last scheduled
    // time even if it has not moved.
    for ( int i = 0; i < 2000 && task.scheduledExecutionTime() == last; i++ )
      Thread.sleep( 1 );
    return task.scheduledExecutionTime();
  }

  /** Lays a field of 0s with one cell, at index, that has just turned to the given orientation. */
  static void layTurned( int index, int turned ) {
    Arrays.fill( canvas.cells, 0 );
    // Clears every other cell's enabled flag, so only the laid cell counts as just turned.
    Arrays.fill( canvas.enabled, false );
    canvas.cells[index] = turned;
    canvas.enabled[index] = true;
  }

  /** Lays a field whose top-left cell, a 1, has just turned: a chain runs along row 0. */
  static void layChain() {
    layTurned( 0, 1 );
    // Zeroes the score so any later rise comes only from this chain.
    canvas.score = 0;
  }

  static int scoreAfterTicks() throws InterruptedException {
    // tickRate is the period in ms, so this sleep spans three ticks: at 200 ms it is 600 ms.
    Thread.sleep( 3 * canvas.tickRate );
    return canvas.score;
  }

  static int pixel( int x, int y ) {
    // Paints into an off-screen image of the canvas's size, so the check sees exactly what paint
    // draws.
    Image image = Image.createImage( canvas.width, canvas.height );
    canvas.paint( image.getGraphics() );
    int[] rgb = new int[1];
    image.getRGB( rgb, 0, 1, x, y, 1, 1 );
    // Masks off the alpha byte so results compare with plain 0xRRGGBB values.
    return rgb[0] & 0xffffff;
  }

  @Test
  public void job1Start() throws Exception {
    assertSame( canvas, host.getCurrent() );
    // 17 columns and a 200 ms period come from the default cell size of 10 and tick rate of 200.
    assertEquals( 17, canvas.cols );
    assertEquals( 0xffa0a0, pixel( canvas.offsetLeft + 1, 1 ) );
    assertEquals( 200, tickPeriod() );
  }

  @Test
  public void job2MoveCursorWraps() throws Exception {
    // Each move from the corner wraps: left and up from 0,0 reach the last column and row, and
    // right and down from there come back to 0,0.
    canvas.cursorX = 0;
    canvas.cursorY = 0;
    key( canvas.KEY_LEFT );
    key( vgCanvas.KEY_NUM2 );
    assertEquals( canvas.cols - 1, canvas.cursorX );
    assertEquals( canvas.rows - 1, canvas.cursorY );
    key( vgCanvas.KEY_NUM6 );
    key( canvas.KEY_DOWN );
    assertEquals( 0, canvas.cursorX );
    assertEquals( 0, canvas.cursorY );
    // A held key repeats the move just as a press does.
    host.keyRepeated( canvas.KEY_RIGHT );
    settle();
    assertEquals( 1, canvas.cursorX );
    int[] cells = canvas.cells.clone();
    // The centre key neither moves the cursor nor pushes the cell.
    key( vgCanvas.KEY_NUM5 );
    assertEquals( 1, canvas.cursorX );
    assertEquals( 0, canvas.cursorY );
    assertArrayEquals( cells, canvas.cells );
  }

  @Test
  public void job3PushTurnsCellThenChainOneStepATick() throws Exception {
    // With the timer stopped, only the test's own rotate calls advance the chain.
    canvas.stopTimer();
    Arrays.fill( canvas.cells, 0 );
    canvas.cursorX = 0;
    canvas.cursorY = 0;
    key( canvas.KEY_FIRE );
    // A push turns the cell from 0 to 1 at once but turns no neighbour; that waits for the next
    // tick.
    assertEquals( 1, canvas.cells[0] );
    assertEquals( 0, canvas.cells[1] );
    assertEquals( 1, canvas.pushes );
    // A 1 turns a 0 on its right, so each rotate carries the chain one cell along row 0 and never
    // down to cell cols; two turned cells leave a score of 2.
    canvas.rotate();
    assertEquals( 1, canvas.cells[1] );
    assertEquals( 0, canvas.cells[2] );
    canvas.rotate();
    assertEquals( 1, canvas.cells[2] );
    assertEquals( 0, canvas.cells[canvas.cols] );
    assertEquals( 2, canvas.score );
  }

  @Test
  public void job4WinShowsPictureAndIgnoresKeys() throws Exception {
    canvas.stopTimer();
    Arrays.fill( canvas.cells, 0 );
    // Pushing this 3 turns it to 0, which leaves the whole field 0 and so won.
    canvas.cells[0] = 3;
    canvas.cursorX = 0;
    canvas.cursorY = 0;
    key( canvas.KEY_FIRE );
    assertTrue( canvas.victory );
    // The centre pixel shows white once the win picture is up.
    assertEquals( 0xffffff, pixel( canvas.width / 2, canvas.height / 2 ) );
    // After the win neither a move nor a push has any effect.
    key( canvas.KEY_RIGHT );
    key( canvas.KEY_FIRE );
    assertEquals( 0, canvas.cursorX );
    assertEquals( 0, canvas.cells[0] );
  }

  @Test
  public void job5RestartResetsGame() throws Exception {
    // Restart must replace this field: a fresh field's entropy stays under cols * rows, so it
    // never starts as a win.
    Arrays.fill( canvas.cells, 0 );
    canvas.victory = true;
    canvas.score = 5;
    canvas.pushes = 2;
    command( canvas, "Restart" );
    assertFalse( canvas.victory );
    assertEquals( 0, canvas.score );
    assertEquals( 0, canvas.pushes );
    assertTrue( canvas.getEntropy() < canvas.cols * canvas.rows );
  }

  @Test
  public void job6SettingsCancelKeepsGame() throws Exception {
    int cols = canvas.cols;
    long period = canvas.tickRate;
    canvas.cursorX = 3;
    command( canvas, "Settings" );
    ( (TextField) midlet.settingsForm.get( 0 ) ).setString( "30" );
    // Cancel discards the 30 just typed: the columns, the cursor and the running period all stay
    // as they were.
    command( midlet.settingsForm, "Cancel" );
    assertSame( canvas, host.getCurrent() );
    assertEquals( cols, canvas.cols );
    assertEquals( 3, canvas.cursorX );
    assertEquals( period, tickPeriod() );
  }

  @Test
  public void job6SettingsOkRebuildsGrid() throws Exception {
    canvas.cursorX = 3;
    command( canvas, "Settings" );
    assertSame( midlet.settingsForm, host.getCurrent() );
    // Field 0 holds the cell size and field 1 the tick rate, prefilled with the current 10 and
    // 200.
    TextField cellSize = (TextField) midlet.settingsForm.get( 0 );
    TextField tickRate = (TextField) midlet.settingsForm.get( 1 );
    assertEquals( "10", cellSize.getString() );
    assertEquals( "200", tickRate.getString() );
    // While the form is up, the chain laid here gains no score over three ticks.
    layChain();
    assertEquals( 0, scoreAfterTicks() );
    // Not a number, no whole cell on the screen, no timer period: the form stays up
    for ( String[] values : new String[][] { { "", "50" }, { "0", "50" }, { "999", "50" }, { "20", "0" } } ) {
      // Each rejected pair keeps the form on screen and the 17 columns that cell size 10 gave.
      cellSize.setString( values[0] );
      tickRate.setString( values[1] );
      command( midlet.settingsForm, "OK" );
      assertSame( midlet.settingsForm, host.getCurrent() );
      assertEquals( 17, canvas.cols );
    }
    cellSize.setString( "20" );
    tickRate.setString( "50" );
    // Valid values rebuild the grid: cell size 20 gives 8 columns where 10 gave 17, the cursor
    // goes back to column 0 and the timer restarts at 50 ms.
    command( midlet.settingsForm, "OK" );
    assertSame( canvas, host.getCurrent() );
    assertEquals( 8, canvas.cols );
    assertEquals( 0, canvas.cursorX );
    assertEquals( 50, tickPeriod() );
  }

  @Test
  public void job7ExitEndsMIDlet() throws Exception {
    command( canvas, "Exit" );
    // The current MIDlet is no longer this one, so the next test's start launches a new one.
    assertNotSame( midlet, MIDletBridge.getCurrentMIDlet() );
  }

  @Test
  public void job8PauseStopsTicksAndResumeKeepsField() throws Exception {
    // While paused, the laid chain scores nothing over three ticks; after startApp it scores again
    // from the same field, with cell cols still 0.
    MIDletBridge.getMIDletAccess().pauseApp();
    layChain();
    assertEquals( 0, scoreAfterTicks() );
    MIDletBridge.getMIDletAccess().startApp();
    assertTrue( scoreAfterTicks() > 0 );
    assertSame( canvas, host.getCurrent() );
    assertEquals( 0, canvas.cells[canvas.cols] );
  }

  /** Places a cell that has just turned at index, and ticks once. */
  static boolean neighbourTurns( int index, int turned, int offset, int neighbour ) {
    layTurned( index, turned );
    // The result is whether the neighbour at index + offset changed in that one tick.
    canvas.cells[index + offset] = neighbour;
    canvas.rotate();
    return canvas.cells[index + offset] != neighbour;
  }

  @Test
  public void rotateTurnsOnlyNeighboursWhoseConnectorsMeet() {
    canvas.stopTimer();
    // centre is row 1, column 1, which has a neighbour on every side; offset cols reaches the cell
    // below and -cols the one above.
    int below = canvas.cols;
    int centre = below + 1;
    // Each group of three checks one side: a pair whose connectors meet, then the same neighbour
    // beside a centre turned another way, then the same centre beside another neighbour; only the
    // first turns.
    assertTrue( neighbourTurns( centre, 2, below, 1 ) );
    assertFalse( neighbourTurns( centre, 1, below, 1 ) );
    assertFalse( neighbourTurns( centre, 2, below, 2 ) );
    assertTrue( neighbourTurns( centre, 0, -below, 3 ) );
    assertFalse( neighbourTurns( centre, 2, -below, 3 ) );
    assertFalse( neighbourTurns( centre, 0, -below, 1 ) );
    assertTrue( neighbourTurns( centre, 1, 1, 0 ) );
    assertFalse( neighbourTurns( centre, 0, 1, 0 ) );
    assertFalse( neighbourTurns( centre, 1, 1, 1 ) );
    assertTrue( neighbourTurns( centre, 3, -1, 2 ) );
    assertFalse( neighbourTurns( centre, 2, -1, 2 ) );
    assertFalse( neighbourTurns( centre, 3, -1, 3 ) );
    // The last cell of a row is no neighbour of the first cell of the next.
    assertFalse( neighbourTurns( below - 1, 1, 1, 0 ) );
  }

  @Test
  public void winIsFoundByEntropyAndKeptUntilNewField() {
    canvas.stopTimer();
    // sxy is the cell count, which is the entropy of a uniform field.
    int sxy = canvas.cols * canvas.rows;
    Arrays.fill( canvas.cells, 2 );
    canvas.cells[0] = canvas.cells[1] = canvas.cells[2] = 0;
    canvas.victory = false;
    // Three 0s in a field of 2s give sxy - 3 and no win.
    assertEquals( sxy - 3, canvas.getEntropy() );
    assertFalse( canvas.victory );
    Arrays.fill( canvas.cells, 2 );
    // A uniform field reaches sxy and sets victory; a later non-uniform count leaves it set, and
    // only randomField here clears it.
    assertEquals( sxy, canvas.getEntropy() );
    canvas.cells[0] = 1;
    canvas.getEntropy();
    assertTrue( canvas.victory );
    canvas.randomField();
    assertFalse( canvas.victory );
  }
}
