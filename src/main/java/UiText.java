/**
 * Fixed user-facing strings, kept in one place for the screens and menus.
 */
public class UiText {
	public static String menuTitle 		= "Menu";
	
	public static String newGameLabel 		= "New Game";
	public static String highScoresLabel 	= "High Scores";
	public static String instructionsLabel 	= "Instructions";
	public static String aboutLabel 		= "About";
	public static String quitLabel 			= "Quit";
		
	public static String copyrightText	= "Copyright Sample Studio. 2003. All rights reserved.";
	public static String usageText		= " For non-commercial use only. info@samplestudio.example";
	public static String distributionText	= " Distributed under licence by ";
	public static String periodText		= ".";
	
    public static String selectLabel 	= "Select";
    public static String backLabel 		= "Back";
    
	public static String instructionsTitle 	= "Instructions";
	public static String aboutTitle 		= "About";
	public static String topScoresTitle 	= "Top Scores";
	
	public static String instructionsBody 	= "You will be given a sequence of symbols. Press the correct number for each symbol in the sequence before your time runs out. Beat all fourteen levels for victory. During the game, you may quit at any time by pressing the right softkey.";
	
	/**
	 * Both sound labels match the soundOn flag in Game.
	 */
	public static String soundOffLabel 		= "Sound: Off";
	public static String soundOnLabel 		= "Sound: On";
	
	/**
	 * These follow difficulty order: easy, normal, expert, with normal the default value 1.
	 */
	public static String modeEasyLabel		= "Mode: Easy";
	public static String modeNormalLabel	= "Mode: Normal";
	public static String modeExpertLabel	= "Mode: Expert";
}
