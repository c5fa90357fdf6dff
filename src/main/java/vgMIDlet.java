/*
 * Hosts the game canvas and a settings form that edits the canvas's cell size and tick interval.
 * startApp builds both on its first call, and on later calls, after a pause, it only restarts the
 * timer. The timer is stopped while paused or while the form is shown. Applying new settings
 * rebuilds the field before the timer starts again.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public
class vgMIDlet extends MIDlet implements CommandListener {
  vgCanvas canvas;
  Display display;
  Form settingsForm;

  public vgMIDlet() {
  }

  public void startApp() {
    if ( canvas == null ) {
      canvas = new vgCanvas( this );
      display = Display.getDisplay( this );
      display.setCurrent( canvas );
      settingsForm = new Form( "Settings" );
      // The field lengths cap the cell size at three digits and the update rate, in milliseconds,
      // at four.
      settingsForm.append( new TextField( "Cell size:", Integer.toString( canvas.cellSize ), 3, TextField.NUMERIC ) );
      settingsForm.append( new TextField( "Update rate:", Integer.toString( canvas.tickRate ), 4, TextField.NUMERIC ) );
      settingsForm.addCommand( new Command( "OK", Command.OK, 1 ) );
      settingsForm.addCommand( new Command( "Cancel", Command.CANCEL, 1 ) );
      settingsForm.setCommandListener( this );
    } else {
      canvas.startTimer();
    }
  }

  public void pauseApp() {
    canvas.stopTimer();
    notifyPaused();
  }

  public void destroyApp( boolean unconditional ) {
    notifyDestroyed();
  }

  public void startSettings() {
    canvas.stopTimer();
    ( (TextField) settingsForm.get(0) ).setString( Integer.toString( canvas.cellSize ) );
    ( (TextField) settingsForm.get(1) ).setString( Integer.toString( canvas.tickRate ) );
    display.setCurrent( settingsForm );
  }

  public void commandAction( Command command, Displayable displayable ) {
    String label = command.getLabel();
    if ( label == "OK" ) {
      canvas.stopTimer();
      int cellSize, tickRate;
      try {
        // On a value that is not a number, the method returns with the form still shown and the
        // timer stopped.
        cellSize = Integer.parseInt( ( (TextField) settingsForm.get(0) ).getString() );
        tickRate = Integer.parseInt( ( (TextField) settingsForm.get(1) ).getString() );
      } catch ( NumberFormatException E ) {
        return;
      }
      // Keeps the form up for a size that leaves no whole cell on the screen, or a rate that is no
      // timer period.
      if ( cellSize < 1 || cellSize > canvas.width || cellSize > canvas.height - canvas.fontHeight - 1
           || tickRate < 1 )
        return;
      canvas.cellSize = cellSize;
      canvas.tickRate = tickRate;
      // customInit must follow the new cell size so the grid, arrays and tile image match it; this
      // discards the current field.
      canvas.customInit();
      display.setCurrent( canvas );
      canvas.startTimer();
    } else if ( label == "Cancel" ) {
      display.setCurrent( canvas );
      canvas.startTimer();
    }
  }
}
