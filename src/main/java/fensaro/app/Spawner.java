/*
 * Runs a pool of up to 20 timed sprite slots, each placed at this sprite's own position. update
 * counts each slot's timer down by the last frame's milliseconds. A slot whose timer reaches zero
 * gets its sprite created on first use, restarted when the special animation is on, moved to the
 * spawner's position and given a new timer. render then draws only slots whose timer is still
 * positive. Settings.spawnCount must not exceed 20.
 */
package fensaro.app;

import fensaro.game.AnimatedSprite;
import fensaro.game.GameCanvas;
import fensaro.game.Sprite;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Spawner extends Sprite
{
	private int baseInterval;
	private int variant;
	private boolean special;
	private AnimatedSprite[] sprites = new AnimatedSprite[20];
	private int[] timers = new int[20];
	private static int[] scratch = new int[2];
	private static Image[] images = new Image[3];
	private static Random random = new Random();
	private final int maxInterval = 1500;
	
	/**
	 * Four pairs of values handed to setFrameDurations, and only for the special variant.
	 */
	private static int[] frameData =
	{
		375,0,
		750,1,
		1125,2,
		1500,3
	};

	public Spawner( int variant )
	{
		super( 10, 9 );		
		setVariant( variant );
	}
	
	public void setVariant( int newVariant )
	{
		MainScreen.loadImage( 17, "/P2.png" );
		// images is static and indexed by variant, so newVariant must be 0..2.
		images[newVariant] = MainScreen.images[17];
		variant = newVariant;
		// Only variant 1 sets baseInterval and special; other variants keep earlier values, which
		// are 0 and false on a new instance.
		if ( variant == 1 )
		{
			baseInterval = 1500;
			special = true;
		}
	}
	
	public void resetTimers()
	{
		for ( int i = 0; i < Settings.spawnCount; i++ )
		{
			timers[i] = 0;
		}
	}

	public final void update( int time )
	{
		// Every slot counts down, including ones already at or below zero.
		for ( int i = 0; i < Settings.spawnCount; i++ )
		{
			timers[i] -= GameCanvas.frameDelta;
		}
		
		for ( int i = 0; i < Settings.spawnCount; i++ )
		{
			if ( timers[i] <= 0 )
			{
				if ( sprites[ i ] == null )
				{
					sprites[ i ] = new AnimatedSprite( images[variant], width, height );
					if ( special )
					{
						sprites[i].setFrameDurations
						(
							frameData,
							129
						);
					}
				}
				if ( special )
				{
					sprites[ i ].reset();
				}
				
				// random.nextInt() % 200 lies in -199..199, so the new timer is baseInterval-299
				// to baseInterval+99; with 1500 that is 1201..1599 ms.
				timers[i] = baseInterval + (random.nextInt() % 200) - 100;			
				sprites[ i ].x = x;
				sprites[ i ].y = y;
			}
		}	
		
	}
	
	public final void render( Graphics g )
	{
		for ( int i = 0; i < Settings.spawnCount; i++ )
		{
			// A positive timer is only ever set in update right after the slot's sprite exists, so
			// sprites[i] is non-null here.
			if ( timers[i] > 0 )
			{				
				sprites[i].render( g );
			}
		}
	}	
}
