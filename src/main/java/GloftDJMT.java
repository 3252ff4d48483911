/*
 * MIDlet entry point: startApp builds and initializes the GameScreen only on its first call and
 * resumes it on every call, pauseApp pauses it, and destroyApp shuts GameCanvas down once a game
 * exists.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class      GloftDJMT  extends MIDlet
    {
    static GameScreen game = null;

    public final void startApp()
        {


        if (game == null)
            {
            game = new GameScreen(this, Display.getDisplay(this));
            game.init();

            }

        game.resumeGame();

        }

    public final void pauseApp()
        {
        game.pauseGame();

        }

    public final void destroyApp(boolean unconditional)
        {

        if (game != null)
            {
            GameCanvas.shutdown();

            }
        }
    }
