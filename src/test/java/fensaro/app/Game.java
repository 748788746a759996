package fensaro.app;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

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
    final Thread loop;
    private final Common emulator;
    private final Graphics graphics = Image.createImage( 176, 220 ).getGraphics();

    private Game( Common emulator, Object midlet, Object canvas, Thread loop )
    {
        this.emulator = emulator;
        this.midlet = midlet;
        this.canvas = canvas;
        this.loop = loop;
    }

    static Game start() throws Exception
    {
        // As the emulator's Headless starts a MIDlet, but with a display that never paints by
        // itself: frame() is the only painter.
        EmulatorContext context = new EmulatorContext()
        {
            final DisplayComponent display = new NoUiDisplayComponent()
            {
                public void repaintRequest( int x, int y, int width, int height )
                {
                }
            };
            final InputMethod input = new J2SEInputMethod();
            final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay( this );
            final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream( String name ) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream( name ); }
            public boolean platformRequest( String url ) { return false; }
        };
        Common emulator = new Common( context );
        emulator.initParams( new ArrayList<>( Arrays.asList( "--rms", "memory", "fensaro.app.Splashdown" ) ),
            new DeviceEntry( "Default device", null, "org/microemu/device/default/device.xml", true, false ), J2SEDevice.class );
        return launch( emulator );
    }

    /** The game started anew in the same emulator, which keeps the record stores. */
    Game restart() throws Exception
    {
        return launch( emulator ).toMenu();
    }

    private static Game launch( Common emulator ) throws Exception
    {
        java.util.Set<Thread> before = loops();
        emulator.initMIDlet( true );
        for ( int i = 0; i < 250; i++ )
        {
            java.util.Set<Thread> now = loops();
            now.removeAll( before );
            Object midlet = MIDletBridge.getCurrentMIDlet();
            if ( !now.isEmpty() && midlet != null )
            {
                Game game = new Game( emulator, midlet, get( midlet.getClass(), "gameCanvas" ), now.iterator().next() );
                game.settle();
                return game;
            }
            Thread.sleep( 20 );
        }
        throw new IllegalStateException( "no game loop" );
    }

    /** The threads running a game loop. */
    private static java.util.Set<Thread> loops()
    {
        java.util.Set<Thread> loops = new java.util.HashSet<>();
        for ( java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet() )
        {
            for ( StackTraceElement element : thread.getValue() )
            {
                if ( element.getClassName().equals( "fensaro.game.GameCanvas" ) && element.getMethodName().equals( "run" ) )
                {
                    loops.add( thread.getKey() );
                }
            }
        }
        return loops;
    }

    /** Starts the game and goes past the intro and title to the main menu. */
    static Game toMainMenu() throws Exception
    {
        return start().toMenu();
    }

    private Game toMenu()
    {
        final Game game = this;
        game.until( () -> game.screen() == 2, 5000 );
        game.press( FIRE );
        game.until( () -> game.screen() == 3, 5000 );
        game.press( FIRE );
        if ( !game.until( () -> game.screen() == 135, 5000 ) )
        {
            throw new IllegalStateException( "no main menu" );
        }
        return game;
    }

    Class<?> type( String name ) throws ClassNotFoundException
    {
        return midlet.getClass().getClassLoader().loadClass( "fensaro." + name );
    }

    /**
     * Paints one frame and waits until the game loop has made its update for it. A key the game
     * ignores goes in with the paint: once the loop has flushed it and waits again, the update is
     * done.
     */
    void frame()
    {
        Object input = get( canvas, "inputHandler" );
        synchronized ( canvas )
        {
            call( canvas, "keyPressed", new Class<?>[] { int.class }, 0 );
            call( canvas, "paint", new Class<?>[] { Graphics.class }, graphics );
        }
        while ( loop.isAlive() && !get( input, "queueSize" ).equals( 0 ) )
        {
            Thread.yield();
        }
        settle();
    }

    private void settle()
    {
        while ( loop.getState() != Thread.State.WAITING && loop.isAlive() )
        {
            Thread.yield();
        }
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

    /** Keys go in while the game loop waits for a frame, as the emulator's event thread does. */
    void down( int keyCode )
    {
        synchronized ( canvas )
        {
            call( canvas, "keyPressed", new Class<?>[] { int.class }, keyCode );
        }
        frame();
    }

    void up( int keyCode )
    {
        synchronized ( canvas )
        {
            call( canvas, "keyReleased", new Class<?>[] { int.class }, keyCode );
        }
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

    /** A short of the heap, read as the game reads it. */
    int heapShort( int offset ) throws ClassNotFoundException
    {
        return (Short) call( type( "game.GameUtil" ), "readShort", new Class<?>[] { byte[].class, int.class },
            get( type( "game.GameCanvas" ), "heapBlock" ), offset );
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
