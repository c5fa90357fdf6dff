/*
 * Runs a grid puzzle in which each cell holds one of four orientations of a two-armed connector.
 * Turning one cell can set off a chain of turns through the neighbours whose arms meet it. The
 * fire key turns the cell under the cursor and marks it as just turned. A timer then calls rotate
 * each tick, which spreads the turns and swaps the double-buffered arrays, and paint draws the
 * grid as lines or image tiles. rotate, randomField and keyPressed share the canvas lock, so timer
 * ticks and key events do not interleave their changes.
 */
import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public
class vgCanvas extends Canvas implements CommandListener {
  int cellSize;
  int tickRate;
  int width;
  int height;
  int cols;
  int rows;
  int cursorX;
  int cursorY;
  int offsetLeft;
  /**
   * Orientation of each cell in row-major order (index = row * cols + col), in 0..3. From paint, 0
   * has arms left and up, 1 up and right, 2 right and down, and 3 down and left, so adding 1 turns
   * a cell clockwise.
   */
  int[] cells;
  /**
   * Write buffer for rotate, swapped with cells after each step.
   */
  int[] nextCells;

  int KEY_LEFT;
  int KEY_RIGHT;
  int KEY_UP;
  int KEY_DOWN;
  int KEY_FIRE;

  /**
   * True for cells that turned in the latest step or were just pressed; only these can make a
   * neighbour turn on the next tick.
   */
  boolean[] enabled;
  boolean[] nextEnabled;

  Random random;

  vgMIDlet midlet;

  Timer timer;
  TimerTask timerTask;

  Font font;
  Image gridImage;
  int fontHeight;

  /**
   * score counts the turns made by rotate and pushes counts fire presses; paint shows their
   * integer ratio.
   */
  int score;
  int pushes;
  /**
   * Number of cells in the most common orientation.
   */
  int entropy;
  boolean victory;
  Image victoryImg;

  public vgCanvas( vgMIDlet owner ) {
    midlet    = owner;
    cellSize  = 10;
    tickRate  = 200;

    // Game-action key codes are looked up once, so keyPressed can compare raw key codes against
    // them.
    KEY_LEFT  = getKeyCode( LEFT );
    KEY_RIGHT = getKeyCode( RIGHT );
    KEY_DOWN  = getKeyCode( DOWN );
    KEY_UP    = getKeyCode( UP );
    KEY_FIRE  = getKeyCode( FIRE );

    setFullScreenMode( true );
    font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
    fontHeight = font.getHeight();
    // Width and height are read after full-screen mode is requested. customInit derives the grid
    // from them and from fontHeight, so it must run after them, and the timer starts only once the
    // arrays exist because each tick calls rotate.
    width = getWidth();
    height = getHeight();
    random = new Random();
    timer = new Timer();
    timerTask = null;
    gridImage = null;

    customInit();
    startTimer();
    setCommandListener( this );
    addCommand( new Command( "Restart", Command.SCREEN, 1 ) );
    addCommand( new Command( "Settings", Command.SCREEN, 1 ) );
    addCommand( new Command( "Exit", Command.EXIT, 1 ) );
  }


  /**
   * Rebuilds the whole field, cursor and arrays for the current cellSize, so any change of
   * cellSize must be followed by this call. The tile image name carries the size, e.g.
   * /gridcell10.png for 10; when that image is missing, paint draws lines instead.
   */
  public void customInit() {
    try {
      victoryImg = Image.createImage( "/victory.png" );
    } catch ( IOException E ) {
      victoryImg = null;
    }
    try {
      gridImage = Image.createImage( "/gridcell" + Integer.toString( cellSize ) + ".png" );
    } catch ( IOException E ) {
      gridImage = null;
    }

    // The bottom fontHeight + 1 pixels hold the status text, and the leftover width is split
    // between both sides. For example, width 176, height 208, fontHeight 15 and cellSize 10 give
    // 17 columns, 19 rows and a left offset of 3.
    cols      = width / cellSize;
    rows      = ( height - fontHeight - 1 ) / cellSize;
    offsetLeft= ( width % cellSize ) / 2;
    cursorX   = 0;
    cursorY   = 0;
    cells     = new int[cols * rows];
    nextCells = new int[cols * rows];
    enabled   = new boolean[cols * rows];
    nextEnabled = new boolean[cols * rows];
    randomField();
  }

  /**
   * A cancelled TimerTask cannot be scheduled again, so each start stops the old task and creates
   * a new one. The first tick runs at once, then one runs every tickRate milliseconds.
   */
  public void startTimer() {
    stopTimer();
    timerTask = new vgTimerTask( this );
    timer.scheduleAtFixedRate( timerTask, 0, tickRate );
  }


  public void stopTimer() {
    if ( timerTask != null ) {
      timerTask.cancel();
      timerTask = null;
    }
  }

  public synchronized void randomField() {
    int sxy = cols*rows;
    for ( int i = 0; i < sxy; i++ ) {
      cells[i] = random.nextInt( 4 );
      enabled[i] = false;
    }
    // victory is cleared after getEntropy, which may have set it, so a fresh field starts unwon.
    score = 0;
    pushes = 0;
    entropy = getEntropy();
    victory = false;
  }

  /**
   * Every cell is judged against the state before the step, so a turn spreads only one cell
   * further per tick.
   */
  public synchronized void rotate() {
    int index = 0;
    for ( int row = 0; row < rows; row++ )
      for ( int col = 0; col < cols; col++,index++ ) {
      // A cell turns when it meets a connector of a neighbour that turned in the last step
      if ( row > 0 && cells[index] < 2 && cells[index-cols] > 1
         && enabled[index - cols] ||
         row < rows-1 && cells[index] > 1 && cells[index+cols] < 2
           && enabled[index + cols] ||
         col > 0 && (cells[index] == 0 || cells[index] == 3)
           && (cells[index-1] == 1 || cells[index-1] == 2)
           && enabled[index - 1] ||
         col < cols-1 && (cells[index] == 1 || cells[index] == 2)
           && (cells[index+1] == 0 || cells[index+1] == 3)
           && enabled[index + 1] ) {
        // Each turn adds to score and makes this cell a source for its neighbours on the next
        // tick. Cells that do not turn drop out of enabled, so a chain stops once no new arms
        // meet.
        nextCells[index] = ( cells[index] + 1 ) % 4;
        score++;
        nextEnabled[index] = true;
      } else {
        nextCells[index] = cells[index];
        nextEnabled[index] = false;
      }
    }

    // Swap two fields
    int[] tmpCells = nextCells;
    // Swapping instead of copying reuses the old arrays as the next step's buffers.
    nextCells = cells;
    cells = tmpCells;
    boolean[] tmpEnabled = nextEnabled;
    nextEnabled = enabled;
    enabled = tmpEnabled;

    // Recounting after every step is also what detects victory.
    entropy = getEntropy();
  }


  public void paint( Graphics g ) {
    int index;

    // Clear background
    g.setColor( 0xdff5ff );
    g.fillRect( 0, 0, width, height );

    // Without tiles, each cell is drawn as segments from its centre to the edges its arms reach,
    // over a pink square under the cursor.
    if ( gridImage == null ) {
      g.setColor( 0x000000 );
      index = 0;
      for ( int row = 0; row < rows; row++ )
        for( int col = 0; col < cols; col++,index++ ) {
        if ( cursorX == col && cursorY == row ) {
          g.setColor( 0xffa0a0 );
          g.fillRect( offsetLeft + col * cellSize, row * cellSize, cellSize, cellSize );
          g.setColor( 0x000000 );
        }
        if ( cells[index] == 0 || cells[index] == 3 )
          g.drawLine( offsetLeft + col * cellSize, row * cellSize + cellSize / 2,
                      offsetLeft + col * cellSize + cellSize / 2, row * cellSize + cellSize / 2 );
        if ( cells[index] == 0 || cells[index] == 1 )
          g.drawLine( offsetLeft + col * cellSize + cellSize / 2, row * cellSize,
                      offsetLeft + col * cellSize + cellSize / 2, row * cellSize + cellSize / 2 );
        if ( cells[index] == 1 || cells[index] == 2 )
          g.drawLine( offsetLeft + col * cellSize + cellSize / 2,
                      row * cellSize + cellSize / 2,
                      offsetLeft + col * cellSize + cellSize - 1, row * cellSize + cellSize / 2 );
        if ( cells[index] == 2 || cells[index] == 3 )
          g.drawLine( offsetLeft + col * cellSize + cellSize / 2,
                      row * cellSize + cellSize / 2,
                      offsetLeft + col * cellSize + cellSize / 2, row * cellSize + cellSize - 1 );
      }
    } else {
      index = 0;
      for ( int row = 0; row < rows; row++ )
        for( int col = 0; col < cols; col++,index++ ) {
        // The tile image holds cellSize squares, with the column picked by orientation and row 0
        // for normal cells or row 1 for the cursor cell; e.g. cellSize 10 and orientation 2 read
        // from x 20.
        if ( cursorX == col && cursorY == row )
          g.drawRegion( gridImage, cells[index] * cellSize, cellSize, cellSize, cellSize, Sprite.TRANS_NONE,
                        offsetLeft + col * cellSize, row * cellSize, Graphics.TOP | Graphics.LEFT );
        else
          g.drawRegion( gridImage, cells[index] * cellSize, 0, cellSize, cellSize, Sprite.TRANS_NONE,
                        offsetLeft + col * cellSize, row * cellSize, Graphics.TOP | Graphics.LEFT );
      }
    }

    g.setColor( 0x000000 );
    g.setFont( font );

    // The per-press average appears only after the first press, which also keeps the divisor above
    // zero.
    if ( pushes > 0 )
      g.drawString( Integer.toString( score / pushes ), width / 2, height,
                    Graphics.BOTTOM | Graphics.HCENTER );
    // Share of cells in the most common orientation, using integer division. For example, 120 of
    // 17 x 19 cells gives 12000 / 17 = 705, then 705 / 19 = 37%.
    g.drawString( Integer.toString( 100 * entropy / cols / rows ) + "%", width, height,
                  Graphics.BOTTOM | Graphics.RIGHT );

    if ( victory ) {
      g.drawImage( victoryImg, width / 2, height / 2,
                   Graphics.VCENTER | Graphics.HCENTER );
    }
  }

  /**
   * Returns the size of the largest orientation group and sets victory when that group covers
   * every cell. It never clears victory; randomField does that.
   */
  int getEntropy() {
    if ( cells == null )
      return 0;
    int freq[] = new int[4];
    int maxCount = 0;
    int sxy = cols * rows;

    freq[3] = freq[2] = freq[1] = freq[0] = 0;
    for ( int i = 0; i < sxy; i++ )
      freq[cells[i]]++;
    maxCount = freq[0];
    for ( int i = 1; i < 4; i++ )
      if ( freq[i] > maxCount )
        maxCount = freq[i];
    if ( maxCount == sxy )
      victory = true;
    return maxCount;
  }

  /**
   * Cursor moves wrap at the grid edges, e.g. left from column 0 with 17 columns gives (0 + 16) %
   * 17 = 16. Fire turns the cursor cell and enables it, so neighbours with matching arms turn on
   * the next tick. Other keys skip the repaint.
   */
  protected synchronized void keyPressed( int keyCode ) {
    if ( victory )
      return;
    boolean repaint = true;

    if ( keyCode == KEY_LEFT || keyCode == KEY_NUM4 ) {
      cursorX = ( cursorX + cols - 1 ) % cols;
    } else if ( keyCode == KEY_RIGHT || keyCode == KEY_NUM6 ) {
      cursorX = ( cursorX + 1 ) % cols;
    } else if ( keyCode == KEY_UP || keyCode == KEY_NUM2 ) {
      cursorY = ( cursorY + rows - 1 ) % rows;
    } else if ( keyCode == KEY_DOWN || keyCode == KEY_NUM8 ) {
      cursorY = ( cursorY + 1 ) % rows;
    } else if ( keyCode == KEY_FIRE ) {
      enabled[cursorY * cols + cursorX] = true;
      cells[cursorY * cols + cursorX] = ( cells[cursorY * cols + cursorX] + 1 ) % 4;
      pushes++;
      entropy = getEntropy();
    }else {
      repaint = false;
    }

    if ( repaint )
      repaint();
  }

  protected void keyReleased( int keyCode ) {
  }

  protected void keyRepeated( int keyCode ) {
    // A held key repeats the move or turn.
    keyPressed( keyCode );
  }

  public void commandAction( Command command, Displayable displayable ) {
    String label = command.getLabel();
    // No repaint is requested here; the next timer tick repaints the new field.
    if (  label == "Restart" ) {
      randomField();
    } else if ( label == "Settings" ) {
      midlet.startSettings();
    } else if ( label == "Exit" ) {
      midlet.destroyApp( false );
    }
  }

}
