/*
 * Screen callbacks for updating, drawing, pausing and key input, which KeyInput.flush delivers.
 */
package fensaro.game;

import javax.microedition.lcdui.Graphics;

public interface GameScreen {

    void update();

    void start();

    boolean isDone();

    void render(Graphics g);

    /**
     * Gets a unit direction step on press, and 0,0 on release.
     */
    public void onKeyDown(int dx, int dy);
    public void onKeyState(int bit, boolean down);

    void pause();

    void resume();

    void setVisible(boolean visible);
}
