/*
 * Base for drawable game objects with an integer position and size and visible set true at
 * construction. move shifts the position by a delta, setPosition replaces it, and subclasses
 * supply render.
 */
package fensaro.game;

import javax.microedition.lcdui.Graphics;

/** any sprite in the game world. */
public abstract class Sprite
{
    public int x;
    public int y;
    public int width;
    public int height;
    
    public boolean visible;
    
    public int bucketMask;
    public int depth;

    public Sprite( int width, int height )
    {
    	this.width = width;
    	this.height = height;
        visible = true;
    }

    public void move( int x, int y )
    {
    	this.x += x;
    	this.y += y;
    }   

    public void setPosition( int x, int y )
    {
    	this.x = x;
    	this.y = y;
    }    
    
    abstract public void render( Graphics g );
}
