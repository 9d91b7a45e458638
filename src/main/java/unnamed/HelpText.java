/*
 * Holds the static text for the help chapters and information screens as arrays of strings, with
 * no logic. The help pages are collected in helpPages, and a parallel flag array marks which pages
 * also carry the key instructions from howToConfigure. Most arrays alternate a heading with its
 * text. Some entries begin with a marker character ('*', '%', '#', '@'), and some slots are null
 * or empty strings; these are kept exactly as they are.
 */
package unnamed;

/**
 * Text of the help chapters and of the information screens.
 */
public final class HelpText {

    /**
     * Starts with two contact label and value pairs, then a heading followed by pairs of a release
     * name and its description. The first entries begin with marker characters.
     */
    public static final String[] releaseNotes = {
        "*Games Maker Site:",
        "www.games-maker.example",
        "%Comments, suggestions, bug reports:",
        "contact@games-maker.example",
        "Releases",
        "The application is available in the following three releases. Please tell us if you need something different (e.g. MIDP-1.0 with BT).",
        "Standard Release",
        "All features. Minimum requirements: MIDP-2.0, CLDC-1.0, 100x100 colour screen. Recommended for all recent models",
        "Compact Release",
        "If your the memory is a concern, you may prefer this release, which is 20KB smaller. It doesn't support Bluetooth and transparency, lacks Help.",
        "Legacy Release",
        "Works with MIDP-1.0 devices (pre 2004), no Bluetooth support."
    };
    /**
     * A heading entry followed by one text block; its lines are separated by newlines, and the
     * spacing lines up the key names with their actions.
     */
    public static final String[] howToConfigure = {
        "#How to configure",
        "  UP   DOWN  - select item,\n  LEFT RIGHT - change value\n  ENTER  - accept changes\n  Cancel - discard"
    };
    /**
     * Alternates option name and explanation: fourteen entries covering seven options, from board
     * size to hints.
     */
    public static final String[] preferenceHelp = {
        "Board Size",
        "There are three board sizes: Tiny, Small and Standard, but a small screen might not offer the full choice.",
        "Base Rows",
        "Number of rows used for original placing of marbles. If you use maximum amount of rows (the whole corner), adjacent bases intersect, therefore only up to 3 players can participate.",
        "Fast Pace",
        "A game variation which allows jumping over a non-adjacent marble, provided you can land symmetrically without jumping over any other marble.",
        "Penalties",
        "Aimed to prevent a player from deliberatly blocking opponent's target places. At least one of the following two policies will be effective:",
        "Penalty - Swap",
        "During a move or a jump (but only at the last stage) you can exchange your marble with an opponent's piece on your target place.",
        "Penalty - Own Goal",
        "All marbles (yours and others) are counted for the win, but not before the player's turn to move. Therefore the blocker can remove the marble right after the base is complete.",
        "Hints",
        "If enabled, all possible destinations are marked, when you select a piece.Though enabled by default, it can hardly be recomended it for a serious player :)\nN.B. The initial choice of a marble is NOT a hint, but almost a random selection: the device is not going to play game for you :)"
    };
    /**
     * Four option and explanation pairs. The animation entry puts one choice on each
     * newline-separated line.
     */
    public static final String[] settingsHelp = {
        "Substitute",
        "Which level of a AI player is used when a human player resigns",
        "Autosave",
        "If enabled, a game is saved after under name __Autosave__ each 5 moves and after completion or termination.",
        "Animation type and options: ",
        "Full - animate movement\nSketch - only show 'visited' places\nOff - don't animate, but you can Show Paths as a segmented lines - looks awful, but some PC developers offer that as the only choice :)",
        "Cursor (touch screen devices):",
        "Though touch screen makes the cursor unnecessary, you might prefer to see it...  "
    };
    /**
     * Heading and text entries, with key lists split by newlines and one null slot after the key
     * list. The entry starting with '#' introduces the keys used while paused.
     */
    public static final String[] controlsText = {
        "Touch Screen",
        "Tap the marble, after it gets highlighted tap the destination - no need to drag or specify intermediate postition. The application always selects one of the shortest ways which usually isn't a problem, but if Swap is enabled it might cause frustation ... ",
        "Keypad",
        "Use arrow keys/joystick to position the cursor at the marble. Press Enter to select it. Then move cursor to the destination and press Enter again.  Intead of arrow keys you might prefer using numeric keys (1 to 9) which allow to specify dagonal directions explicitly .",
        "Other keys:\n",
        " *  Undo move\n 0  Pause (replay, demo)\n",
        null,
        "Undo move brings the game to pause.",
        "#When paused:\n",
        " 0 Enter  Resume \n # GameD  Redo, Step (demo)\n * GameC  Undo",
        "Resign",
        "A resigned player is replaced by an AI player. If you control serval player positions, only the position having the move is resigned. A substitute isn't considered as a winner, even after completing its target base. To emphasise that, the completed targets of substitutes are specially marked",
        "Quit",
        "If a player quits, the game is stopped immediately, but it can be saved and resumed later. In particular, quit is useful for recovering lost connections",
        "Deleting a saved game",
        "Bring up Game Restore and select Delete"
    };
    /**
     * Heading and text entries interleaved with two null slots; one heading starts with '*'. Its
     * texts describe how to obtain and enter an activation code.
     */
    public static final String[] registrationText = {
        "Why?",
        "If you enjoy Hex*Board, you will wish to contribute to its development. This will unlock the full functionality of the application.",
        "*Where?",
        "www.handango.com",
        null,
        "If the link above doesn't work, use your browser (no spaces):\nhttp://www.handango.com/ PlatformProductDetail.jsp? productId=218673",
        null,
        "The activation code will be sent to you by Handango immediately after the purchase.\nYou can use a copy obtained from another source, no need to reload\nRegistration never expires.",
        "How?",
        "Enter First Name followed by the Last Name. The names should match the ones entered at Handango. If User Name is not accepted (but only in this case!) try Handango 36 char order ID as the User Name.\nIf IMEI cannot be obtained from your device, exit Hex*Boad and dial *#06# to get it, then return to the application and enter IMEI manually - only digits, no spaces or hyphens. Usually IMEI is 15 to 17 digits long.\nYou will need to restart the application in order to activate the code."
    };
    /**
     * Five pages in a fixed order. helpWithHowToConfigure has one flag at the same index as each
     * page (here the second and third), so the two arrays must be kept the same length and order
     * when pages are added or moved.
     */
    public static final String[][] helpPages = {
        HelpText.releaseNotes,
        HelpText.preferenceHelp,
        HelpText.settingsHelp,
        HelpText.controlsText,
        HelpText.registrationText
    };
    // one flag per help page
    public static final boolean[] helpWithHowToConfigure = {
        false,
        true,
        true,
        false,
        false
    };
    /**
     * Three separate messages shown after registration details are entered; each is one full
     * sentence block.
     */
    public static final String[] registrationThanks = {
        "Your registration details have been entered. Please select Exit to quit the application.",
        "If the registration code is corrent, you will enjoy the full functionality of HexStarBoard after restart.",
        "Thank you for purchasing HexStarBoard and Good Luck"
    };
    /**
     * Two category names, application first, then device.
     */
    public static final String[] infoCategories = {
        "Application",
        "Device"
    };
    /**
     * Label and value pairs, with the labels at even indexes and their values at the odd index
     * that follows.
     */
    public static final String[] developerInfo = {
        "Developer:",
        "Games Maker (Australia)",
        "Web Site:",
        "www.games-maker.example",
        "Email:",
        "contact@games-maker.example"
    };
    /**
     * Two labels for the registration details: the holder's name and the date.
     */
    public static final String[] registrationLabels = {
        "Registered to:",
        "Reg. Date:"
    };
    /**
     * Four device field labels, each ending in a colon.
     */
    public static final String[] deviceLabels = {
        "Brand:",
        "Profile:",
        "Configuration:",
        "Locale:"
    };
    /**
     * Credit lines beginning with a '#' heading. Empty strings separate the blocks, and the
     * greeting line begins with '@'.
     */
    public static final String[] creditsText = {
        "#Developed with",
        "Environment: Mandriva 2008 (Linux 2.6.22,  Xorg 7.2.0, KDE 3.5.7), Windows XP 2002",
        "Development tools: J2ME WTK 2.5.2 & 1.4.0, NetBeans 5.5.1, JDK 1.6.0_02, ProGuard 3.7",
        "Graphic tools: GIMP 2.4.3, PaintShop Pro 4.12",
        "Testing software: WTK 2.5.2, BenQ Siemens MTK 3.2.626, Nokia S40 and S60 MIDP SDK 3rd edition, Motorola JavaME SDK 6.4",
        "Other software: UUID 2.1.3 by Sample Author, sample-author.example/ software/uuid/",
        "Testing hardware: Motorola RAZR R252 & R234, Sony Ericsson K750i, Nokia 6120 & N-GAGE",
        "",
        "Developer %Sample Developer% and the team wish you",
        "",
        "@HAPPY NEW YEAR",
        "",
        "30 December 2007"
    };

    /**
     * The private constructor stops instances from being created; the class is used only through
     * its static arrays.
     */
    private HelpText() {
    }
}
