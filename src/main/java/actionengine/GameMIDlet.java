/*
 * Starts the game by making a new GameScreen the current display and running it on its own thread,
 * and keeps static references to the MIDlet and the screen. exitGame stops the music track, clears
 * the screen reference and reports the MIDlet destroyed. pauseApp sets paused and stops the music.
 * It opens menu state 5 only when the menu is idle, and startApp just clears paused.
 */
package actionengine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

public class GameMIDlet extends MIDlet {
    public Display display;
    public static GameScreen gameScreen;
    public static GameMIDlet instance = null;
    public boolean paused = false;

    public GameMIDlet() {
        try {
            instance = this;
            this.display = Display.getDisplay(instance);
            gameScreen = new GameScreen();
            display.setCurrent(gameScreen);
            new Thread(gameScreen).start();
        } catch (Throwable e) {
            e.printStackTrace();
            exitGame();
        }
    }

    public void destroyApp(boolean unconditional) {
        gameScreen = null;
    }

    public void exitGame() {
        try {
            if (gameScreen != null) {
                gameScreen.menu.resources.stopTrack();
            }
            destroyApp(true);
            notifyDestroyed();
        } catch (Exception e) {
        }
    }

    public void pauseApp() {
        paused = true;
        gameScreen.menu.resources.stopTrack();
        // The pause menu is pushed only while the menu is idle; otherwise pausing only stops the
        // music.
        if (gameScreen.menu.isIdle()) {
            gameScreen.menu.pushState((byte) 5);
            gameScreen.menu.loadMenuItems();
        }
    }

    public void startApp() {
        paused = false;
    }
}
