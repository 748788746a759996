package fensaro.app;

public final class Settings
{
	/**
	 * Wake sprites kept per spawner; Spawner has room for 20.
	 */
	public static int spawnCount = 20;
}
