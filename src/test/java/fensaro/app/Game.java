package fensaro.app;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game as the emulator runs it, headless. The emulator loads the MIDlet's classes itself, so
 * they are reached by name. Each frame() paints the canvas once, which lets the game loop run one
 * update: the test sets the pace.
 */
final class Game
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    final Object midlet;
    final Object canvas;
    private final Graphics graphics = Image.createImage( 176, 220 ).getGraphics();

    private Game( Object midlet, Object canvas )
    {
        this.midlet = midlet;
        this.canvas = canvas;
    }

    static Game start() throws Exception
    {
        Object before = MIDletBridge.getCurrentMIDlet();
        Headless.main( new String[] { "fensaro.app.Splashdown" } );
        Object midlet = MIDletBridge.getCurrentMIDlet();
        Object canvas = null;
        for ( int i = 0; i < 250 && canvas == null; i++ )
        {
            Thread.sleep( 20 );
            midlet = MIDletBridge.getCurrentMIDlet();
            canvas = midlet == before ? null : get( midlet.getClass(), "gameCanvas" );
        }
        return new Game( midlet, canvas );
    }

    /** Starts the game and goes past the intro and title to the main menu. */
    static Game toMainMenu() throws Exception
    {
        Game game = start();
        game.until( () -> game.screen() == 2, 5000 );
        game.press( FIRE );
        game.until( () -> game.screen() == 3, 5000 );
        game.press( FIRE );
        if ( !game.until( () -> game.screen() == 135, 5000 ) )
        {
            throw new AssertionError( "no main menu" );
        }
        return game;
    }

    Class<?> type( String name ) throws ClassNotFoundException
    {
        return midlet.getClass().getClassLoader().loadClass( "fensaro." + name );
    }

    void frame()
    {
        call( canvas, "paint", new Class<?>[] { Graphics.class }, graphics );
    }

    void run( long millis )
    {
        long end = System.currentTimeMillis() + millis;
        while ( System.currentTimeMillis() < end )
        {
            frame();
        }
    }

    boolean until( java.util.function.BooleanSupplier done, long millis )
    {
        long end = System.currentTimeMillis() + millis;
        while ( !done.getAsBoolean() )
        {
            if ( System.currentTimeMillis() > end )
            {
                return false;
            }
            frame();
        }
        return true;
    }

    void down( int keyCode )
    {
        call( canvas, "keyPressed", new Class<?>[] { int.class }, keyCode );
        frame();
    }

    void up( int keyCode )
    {
        call( canvas, "keyReleased", new Class<?>[] { int.class }, keyCode );
        frame();
    }

    void press( int... keyCodes )
    {
        for ( int keyCode : keyCodes )
        {
            down( keyCode );
            up( keyCode );
            frame();
            until( () -> screen() != -2, 2000 );
        }
    }

    Object scene()
    {
        return get( canvas, "currentScene" );
    }

    /** The menu screen shown once it is set up, -2 while it is being set up, -1 during a run. */
    int screen()
    {
        Object scene = scene();
        if ( scene == null || !scene.getClass().getSimpleName().equals( "MainScreen" ) )
        {
            return -1;
        }
        return (Boolean) get( scene, "stateChanged" ) ? -2 : (Integer) get( scene, "screen" );
    }

    Object level( String field ) throws ClassNotFoundException
    {
        return get( type( "app.GameLevel" ), field );
    }

    Object player() throws ClassNotFoundException
    {
        return ((Object[]) level( "units" ))[0];
    }

    /** A static field when target is a Class, else an instance field. */
    static Object get( Object target, String name )
    {
        try
        {
            return field( target, name ).get( target instanceof Class ? null : target );
        }
        catch ( ReflectiveOperationException e )
        {
            throw new IllegalStateException( e );
        }
    }

    static void set( Object target, String name, Object value )
    {
        try
        {
            field( target, name ).set( target instanceof Class ? null : target, value );
        }
        catch ( ReflectiveOperationException e )
        {
            throw new IllegalStateException( e );
        }
    }

    private static Field field( Object target, String name ) throws NoSuchFieldException
    {
        for ( Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); ; c = c.getSuperclass() )
        {
            try
            {
                Field f = c.getDeclaredField( name );
                f.setAccessible( true );
                return f;
            }
            catch ( NoSuchFieldException e )
            {
                if ( c.getSuperclass() == null )
                {
                    throw e;
                }
            }
        }
    }

    static Object call( Object target, String name, Class<?>[] types, Object... args )
    {
        try
        {
            for ( Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass() )
            {
                try
                {
                    Method m = c.getDeclaredMethod( name, types );
                    m.setAccessible( true );
                    return m.invoke( target instanceof Class ? null : target, args );
                }
                catch ( NoSuchMethodException e )
                {
                    // look in the superclass
                }
            }
            throw new NoSuchMethodException( name );
        }
        catch ( java.lang.reflect.InvocationTargetException e )
        {
            throw new IllegalStateException( e.getCause() );
        }
        catch ( ReflectiveOperationException e )
        {
            throw new IllegalStateException( e );
        }
    }
}
