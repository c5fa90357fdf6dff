/*
 * Runs on the timer thread, doing one rotate step and one repaint per tick.
 */
import java.util.TimerTask;

class vgTimerTask extends TimerTask {
  vgCanvas canvas;

  public vgTimerTask( vgCanvas owner ) {
    canvas = owner;
  }

  public void run() {
      canvas.rotate();
      canvas.repaint();
    }
}
