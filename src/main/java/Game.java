/*
 * Runs the game as a MIDlet: it creates the display and the GameCanvas, keeps the top score for
 * each difficulty along with the chosen difficulty and sound setting, and shows the canvas when
 * the platform starts it. Those five settings are stored as one newline-separated text record in a
 * record store. loadScores parses that record in a fixed order, saveScores writes it back in the
 * same order, and setScore changes one score and then saves at once. The canvas must exist before
 * any load or reset, because both write canvas.difficulty. The class also supplies random integers
 * and loads images by numeric index.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class Game extends MIDlet {		
	public String gameTitle		= "Symbolize";		
	private Display display 	= null;
	private static GameCanvas canvas = null;
	
    public String licensee		= getAppProperty("Atatio-Licencee-Name");
    public String version 		= getAppProperty("MIDlet-Version");	    
    public String lifetime		= getAppProperty("Atatio-Game-Lifetime");
        
    public boolean paused = false;
    public boolean soundOn = true;
        
    public int easyScore 	= 0;
    public int normalScore	= 0;
    public int expertScore 	= 0;
    
    private static Random random = new Random();
    private final static String RECORD_STORE_NAME = "SYMB";  	// record store
    private static RecordStore recordStore;
    
	/**
	 * The canvas is built before loadScores runs, because loading and resetting both assign its
	 * difficulty field.
	 */
	public Game() {				
		display = Display.getDisplay(this); 
		canvas = new GameCanvas(this, display);
		
		// Load high scores		
		loadScores();
		
		// Update display
		canvas.updateDifficultyLabel();
	}
		
	/**
	 * Any id that matches none of the three difficulty constants returns 0.
	 */
	public int getScore(int id) {
		if (id == GameCanvas.DIFFICULTY_EASY) {
			return easyScore;
		}
		else if (id == GameCanvas.DIFFICULTY_NORMAL) {
			return normalScore;
		}
		else if (id == GameCanvas.DIFFICULTY_EXPERT) {
			return expertScore;
		}
			
		return(0);	
	}

	/**
	 * An unknown id changes no score, but the record is still rewritten with the current values.
	 */
	public void setScore(int id, int val) {
			System.out.println("Setting and saving top score");

			// Update the score
			if (id == GameCanvas.DIFFICULTY_EASY) {
				easyScore = val;
			}
			else if (id == GameCanvas.DIFFICULTY_NORMAL) {
				normalScore = val;
			}
			else if (id == GameCanvas.DIFFICULTY_EXPERT) {
				expertScore = val;
			}
	
			// Save changes
			saveScores();
	}
	
	/**
	 * Overridable method to handle a call to pause the MIDlet.
	 * You must not call this method directly.
	 */
   	public void pauseApp() {
	}

	/**
	 * Overridden method to handle a call to start the MIDlet.
	 * You must not call this method directly.
	 * @exception javax.microedition.midlet.MIDletStateChangeException When the MIDlet cannot start.*/
	public void startApp() throws MIDletStateChangeException
	{
		// On the first start nothing is shown yet, so the canvas is set and the game is started.
		// On later calls, such as a resume after a pause, the canvas is only shown again, so
		// startGame does not run twice.
		if (display.getCurrent() == null) {
			display.setCurrent(canvas);
			canvas.startGame();
		}
		else {
			display.setCurrent(canvas);
		}		
	}

	/**
	 * Overridable method to handle a command to destroy the MIDlet.
	 * You must not call this method directly.
	 */
   	public void destroyApp(boolean conditional)
   	{
   		// Destroy the Canvas
		if (canvas != null) {
			canvas.stopGame();
		}		
   	}
    
    /**
     * The canvas is stopped through destroyApp first, and then notifyDestroyed tells the platform
     * the MIDlet has ended.
     */
    public void quit() {
	 	// Destroy the MIDlet
	 	destroyApp(false);
	 	notifyDestroyed();	    	
    }
		
	/**
	 * Returns a value from 0 to f-1 when f is positive. A negative r first takes its remainder and
	 * flips the sign, so with f=6 and r=-13 we get -13%6=-1, then 1, then 1%6=1. If f is 0, the
	 * modulo throws an ArithmeticException.
	 */
	public static int randomInt(int f) {				
		int r = random.nextInt();
							
		if (r < 0) {
			r = (r % f) * -1;
		}
		
		return(r % f);
	}

	/**
	 * Restores the defaults in memory only; nothing is saved here.
	 */
	public void resetScores() {		
		easyScore		= 0;
		normalScore		= 0;
		expertScore		= 0;
		soundOn			= true;
		canvas.difficulty 	= GameCanvas.DIFFICULTY_NORMAL;
	}	

	public void loadScores() {    			
		try
		{          
		    // Open RecordStore
		    boolean createIfNecessary = true;
		    
		    recordStore = RecordStore.openRecordStore(RECORD_STORE_NAME, createIfNecessary);		    		   		   
		    
		    // The record is parsed only when exactly one record exists. An empty new store, or a
		    // store with more records, falls back to the defaults.
		    if (recordStore.getNumRecords() == 1) {		    	
		    	byte[] record = recordStore.getRecord(1);
		    	String record_str = new String(record);
		    	        		    	
		    	String val = null;
		    	
		    	int lastIdx = -1;
		    	int idx		= 0;
		    	int cnt 	= 1;
		    	
		    	// Each value ends at a newline, and any text after the last newline is ignored.
		    	// For example, "120\n80\n45\n1\non\n" gives easy 120, normal 80, expert 45,
		    	// difficulty 1 and sound on. Values after the fifth are skipped by the switch.
		    	while((idx = record_str.indexOf('\n', lastIdx+1)) != -1) {		    		
		    		val = record_str.substring(lastIdx + 1, idx);
		    		lastIdx = idx;
		    		
		    		// Process record
		    		switch(cnt) {
		    			case 1:
		    				// If a value is not a number, parseInt throws. The catch below then
		    				// resets every field, including any that were already parsed.
		    				easyScore = Integer.parseInt(val);		    				
		    				break;
		    			case 2:	
		    				normalScore = Integer.parseInt(val);
		    				break;
		    			case 3:		    			
		    				expertScore = Integer.parseInt(val);
		    				break;	
		    			case 4:
		    				canvas.difficulty = Integer.parseInt(val);
		    				break;
		    			case 5:
		    				// Any text other than "on" turns the sound off.
		    				if (val.equals("on")) {
		    					soundOn = true;
		    				}
		    				else {
		    					soundOn = false;
		    				}
		    				break;
		    		}
		    		
		    		// Get the next record
		    		cnt++;
		    	}
		    }

		    else {		    	
				resetScores();
		    }

		    // Close RecordStore		    
		    recordStore.closeRecordStore();
		}
		
		catch (Exception e) {
		    // Any failure while opening, reading or parsing ends with the defaults. The store is
		    // still closed, and errors from that close are ignored.
		    System.out.println("Error " + e);
		    
			resetScores();
			try {
				recordStore.closeRecordStore();
			}
			catch (Exception closeError) {
			}
		}
	}
	
	public void saveScores() {
		try {
		    // Open RecordStore
		    boolean createIfNecessary = true;
		    
		    recordStore = RecordStore.openRecordStore(RECORD_STORE_NAME, createIfNecessary);		    
		        		    		    		   		   
		    // Create string to save
		    String val = "";
		    		    
		    // The fields follow the order that loadScores reads. Each one, the last included, ends
		    // with a newline so the parser's indexOf loop can find it.
		    val = "" + easyScore 	+ "\n";
		    val = val + normalScore + "\n";
		    val = val + expertScore + "\n";
		    val = val + canvas.difficulty + "\n";
		    		    
		    if (soundOn) {
		    	val = val + "on\n";
		    }
		    else {
		    	val = val + "off\n";
		    }

		    byte[] record = val.getBytes(); 
		    
		    // The first save adds the record, which gets ID 1 in a new store. Later saves
		    // overwrite record 1, the one loadScores reads.
		    if (recordStore.getNumRecords() < 1) {
				recordStore.addRecord(record, 0, record.length);
		    }
		    else {
		    	recordStore.setRecord(1, record, 0, record.length);
		    }

		    recordStore.closeRecordStore();
		}
		
		catch (Exception e) {
		    // Errors are printed and the store closed; a failed save leaves the old record in place.
		    System.out.println("Error " + e);	    
			try {
				recordStore.closeRecordStore();
			}
			catch (Exception closeError) {
			}
		}		
	}
	
	/*
	 * Load an Image from a path (array index)
	 */
	public Image loadImage(int idx) throws Exception {
		// idx must be from 0 to 45, or the array access throws. The tile images sit in blocks of
		// four from index 5 to 40. The leading "/" makes createImage resolve each name from the
		// root of the application's resources.
		String[] paths = new String[46];
		
		// Media
		paths[0] = "logo.png";
		paths[1] = "up.png";
		paths[2] = "down.png";
		paths[3] = "splash.png";
		paths[4] = "menu.png";
		
		paths[5] = "30.png";
		paths[6] = "20.png";
		paths[7] = "10.png";
		paths[8] = "00.png";
		
		paths[9] 	= "31.png";
		paths[10] 	= "21.png";
		paths[11] 	= "11.png";
		paths[12] 	= "01.png";
				
		paths[13] 	= "32.png";
		paths[14] 	= "22.png";
		paths[15] 	= "12.png";
		paths[16] 	= "02.png";		

		paths[17] 	= "33.png";
		paths[18] 	= "23.png";
		paths[19] 	= "13.png";
		paths[20] 	= "03.png";
				
		paths[21] 	= "34.png";
		paths[22] 	= "24.png";
		paths[23] 	= "14.png";
		paths[24] 	= "04.png";			

		paths[25] 	= "35.png";
		paths[26] 	= "25.png";
		paths[27] 	= "15.png";
		paths[28] 	= "05.png";			

		paths[29] 	= "36.png";
		paths[30] 	= "26.png";
		paths[31] 	= "16.png";
		paths[32] 	= "06.png";			

		paths[33] 	= "37.png";
		paths[34] 	= "27.png";
		paths[35] 	= "17.png";
		paths[36] 	= "07.png";			

		paths[37] 	= "38.png";
		paths[38] 	= "28.png";
		paths[39] 	= "18.png";
		paths[40] 	= "08.png";
				
		// Misc
		paths[41] = "nip.png";
		paths[42] = "bar.png";
		paths[43] = "overlay.png";
		paths[44] = "bg.png";
		paths[45] = "endscreen.png";
					
		// Create image using absolute path
		Image img =  Image.createImage("/" + paths[idx]);
		
		return img;
	}	
}
