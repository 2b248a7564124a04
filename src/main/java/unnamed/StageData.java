package unnamed;

/**
 * Each sprite row begins with its own index, 0 to 10. imageQueue lists each of those indices once,
 * and soundQueue lists 0 to 4 once each.
 */
public final class StageData extends ResourceBank {
	public static final String[] languages = {"en"};
	private static final short[][] spriteRows = {
		{0,14,1900,(16*5)+15,-1,0},
		{1,120,37,1,-1,0},
		{2,320,220,1,-1,0},
		{3,60,420,7,-1,0},
		{4,240,221,1,-1,0},
		{5,68,68,1,-1,0},
		{6,66,73,1,-1,0},
		{7,40,200,5,-1,0},
		{8,120,240,2,-1,0},
		{9,120,240,2,-1,0},
		{10,24,144,6,-1,0}
	};
	private static final String[] soundPaths = {"/0.mid", "/1.mid", "/2.mid", "/3.mid", "/4.mid"};
	private static final short[] imageQueue = {1,4,2,0,9,8,3,6,10,5,7};
	private static final short[] soundQueue = {4,0,3,2,1};
		
	public StageData(GameScreen mainScreen) {
		super(mainScreen, spriteRows, soundPaths, languages, 43, 1);
		setQueues(0, imageQueue, imageQueue.length,
				  soundQueue, soundQueue.length);
	}		
}
