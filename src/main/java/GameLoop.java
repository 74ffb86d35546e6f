/* Game main loop thread */

class GameLoop implements Runnable {
    
	public GameLoop(GameCanvas game)
	{
		this.game = game;		
	}
	
	public void run()
	{
		running = true;
		
		/* Run the game logic loop */
		
		while (running == true)
		{
			game.tick();							
			
			try {
				Thread.sleep(250);				
			} catch (InterruptedException ex) {}			
		}
		
		stopped = false;
	}
	
	private GameCanvas game;
	
	/**
	 * Another thread sets this to false to end run after the current tick and sleep. Being
	 * volatile makes that write visible to the loop.
	 */
	public volatile boolean running;
	
	private GameLoop()
	{		
	}
	
	private boolean stopped;
}
