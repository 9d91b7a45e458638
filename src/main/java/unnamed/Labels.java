/*
 * Holds the fixed text shown by the game as static string arrays, most of them multi-line messages
 * with one line per element, plus helpers that build per-player messages from a direction name.
 * Several arrays are read by index, so their order must match the numbering callers use; the
 * helpers index into them directly and throw ArrayIndexOutOfBoundsException for an index outside
 * the array.
 */
package unnamed;

// Container for constant named labels.
public final class Labels {

	public static final String COMPASS_NAMES[] = { "South", "S-West", "N-West",
			"North", "N-East", "S-East" };
	public static final String SIDE_NAMES[] = { "South", "Wst/Nth", "East" };
	public static final String MIN_PLAYERS_MESSAGE[] = { "At least two",
			"non-void players", "are required" };
	public static final String RULES_ACCEPTED_MESSAGE[] = { "Game Rules",
			"have been", "ACCEPTED" };
	public static final String PREFS_ACCEPTED_MESSAGE[] = { "Preferences",
			"have been", "ACCEPTED" };
	public static final String DRAW_MESSAGE[] = { "DRAW" };
	public static final String TERMINATED_MESSAGE[] = { "TERMINATED" };
	public static final String TERMINATED_SAVE_MESSAGE[] = { "TERMINATED",
			"Save and", "resume later" };
	public static final String REGISTER_MESSAGE[] = { "Please", "register",
			"Hex*Board" };
	public static final String CHANGE_RESULT_NAMES[] = { "ADDED", "REPLACED",
			"DELETED" };
	public static final String MAIN_MENU_ITEMS[] = { "Game", "Configure",
			"Help", "Register", "Exit" };
	public static final String GAME_MENU_ITEMS[] = { "Start", "Connect",
			"Restore", "Configure", "Main Menu", "Exit" };
	public static final String HELP_MENU_ITEMS[] = { "Release Notes",
			"Game Rules", "Preferences", "How to Play", "Registration",
			"About", "Main Menu" };
	public static final String SUBMENU_ITEMS[] = { "Game Rules", "Preferences",
			"Game Menu", "Main Menu" };
	public static final String CONFIG_LABELS[] = { "Board Size:", "Base Rows:",
			"Fast Pace:", "Penalty:", "Hints:" };
	public static final String OPTION_LABELS[] = { "Substitute:", "Autosave:",
			"Anim.Type:" };
	public static final String OFF_ON[] = { "Off", "On" };
	/**
	 * One value list per CONFIG_LABELS entry, in the same order, so both arrays must stay five
	 * long; the third and fifth entries share the OFF_ON array.
	 */
	public static final String CONFIG_VALUES[][] = {
			{ "Tiny", "Small", "Standard" }, { "3", "4", "5" }, OFF_ON,
			{ "Swap", "Own Goal", "Both" }, OFF_ON };
	/**
	 * Likewise aligned one to one with the three OPTION_LABELS entries.
	 */
	public static final String CONFIG_CHOICES[][] = {
			{ "NOVICE", "BLITZ", "AVERAGE", "GOOD", "THINKER" }, OFF_ON,
			{ "Off", "Sketch", "Full" } };
	public static final String RAISE_UNFADE[] = { "Raise", "Unfade" };
	public static final String UNDERLINE_HIGHLIGHT[] = { "Underline",
			"Highlight" };
	public static final String SWAP_OPTIONS[] = { "SWAP", "OGOAL", "BOTH" };
	public static final String MONTH_NAMES[] = { "Jan", "Feb", "Mar", "Apr",
			"May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
	public static final String SPEED_NAMES[] = { "Slow", "Fast" };
	public static final String WARNING_MESSAGES[][] = {
			{ "resigned and has been", "replaced by computer" },
			{ "quit and has been", "replaced by computer" },
			{ "has been", "disconnected" },
			{ "Board size has been", "temporary reduced" },
			{ "Some remote players", "have been replaced", "by computer" } };
	/**
	 * Indexed by player type; HumanPlayer reports type 1, which names HUMAN.
	 */
	public static final String PLAYER_TYPE_NAMES[] = { "VOID", "HUMAN",
			"AI-NOVICE", "AI-BLITZ", "AI-AVERAGE", "AI-GOOD", "AI-THINKER",
			"B TOOTH" };
	public static final String WAITING_MESSAGE[] = { "Waiting for",
			"remote player+s", "to connect..." };
	public static final String WAITING_START_MESSAGE[] = { "Waiting for the game",
			"to start ..." };

	private Labels() {
		// Do not allow the object to be instatiated.
	}
	
	// Returns the name of a player's position; in modes up to 3 the
	// north-west and north-east positions are called West and East.
	public static String directionName(int gameMode, int index) {
		// Example: mode 3 with index 2 gives West, while mode 4 with index 2 gives N-West from
		// COMPASS_NAMES; an index outside 0 to 5 that is not remapped throws.
		if (gameMode <= 3) {
			if (index == 2)
				return "West";
			if (index == 4)
				return "East";
		}
		return Labels.COMPASS_NAMES[index];
	}
	
	// Returns the prompt telling what a given player plays as.
	public static String playsAsMessage(String direction) {
		return (new StringBuffer().append(direction).append(" plays as:").toString());
	}

	// Returns message that a certain player has won the game.
	public static String[] winMessage(String direction) {
		// The second line starts with a space.
		String msg[] = { direction, " WON!" };
		return msg;
	}

	// Returns message that a certain player has been changed.
	public static String[] changeMessage(String name, int type) {
		// type indexes CHANGE_RESULT_NAMES, so only 0 to 2 are valid.
		String msg[] = { name, "has been", CHANGE_RESULT_NAMES[type] };
		return msg;
	}

	// Adds name of an action taker to TERMINATED_SAVE_MESSAGE.
	public static String[] terminatedByMessage(String direction) {
		// Without a name the shared constant array itself is returned, not a copy.
		if (direction == null)
			return TERMINATED_SAVE_MESSAGE;
		int msgLength = TERMINATED_SAVE_MESSAGE.length;
		String extMessage[] = new String[msgLength + 1];
		// The constant's first line is replaced and the name inserted after it: from the
		// three-line constant the result has four lines, Terminated by, the name, Save and, resume
		// later, the last two copied from indices 1 and 2.
		extMessage[0] = "Terminated by";
		extMessage[1] = direction;
		for (int k = 1; k < msgLength; ++k)
			extMessage[k + 1] = TERMINATED_SAVE_MESSAGE[k];
		return extMessage;
	}

}
