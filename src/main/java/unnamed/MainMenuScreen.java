/*
 * Shows the top-level menu, checks at construction whether the stored registration is valid, and
 * sends menu picks to the game, settings, help, registration or exit actions. The registration
 * result decides the menu contents, the footer font and text, and the mapping from selected index
 * to action. It is also published in BoardUtil.licensed. Paint draws the inherited list first,
 * then the logo and the registration footer over it.
 */
package unnamed;

import com.calnozo.hsboard.HSBoard;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenuScreen extends MenuCanvas implements CommandListener {

    private HSBoard board;
    private boolean registered;
    private String registeredTo= null;
    private Font font= Font.getDefaultFont();
    
    /**
     * The logo is static, so it is shared by every instance and loaded only once. A failed load
     * leaves it null, and the logo is then not drawn.
     */
    private static Image logo= null;

    public MainMenuScreen(HSBoard board)
    {
        super(null, 7);
        this.bgColor= 0x601050;
        if (logo == null) {
            try {
            	// Screens 200 pixels wide or more get the large logo.
            	logo= BoardUtil.loadImage(this.getWidth() >= 200 ? "HSBoardL" : "HSBoardS");
            }
            catch (Exception e) {}
        }
        this.board= board;
        this.buildMenu();
    }
    
    private void buildMenu()
    {
        SettingsStore st= this.board.settings;
        String code= st.registrationKey;
        this.registeredTo= st.registeredName;
        // The screen starts unregistered. Only a key that parses and then verifies against the
        // stored name and code sets this to true.
        this.registered= false;
        int[] codeFields;
        if (code != null) {
        	 codeFields= BoardUtil.parseCode(code);
        	 if (codeFields != null) {
        		 // The name is cut down to letters and digits and upper-cased, and the code is cut
        		 // down to digits. The two are joined and checked against the two fields parsed
        		 // from the key.
        		 this.registered= BoardUtil.verifyCode(BoardUtil.alnumOnly(this.registeredTo).toUpperCase()
        				                      + BoardUtil.digitsOnly(st.registrationCode), codeFields[0], codeFields[1]);
        	 }
        }
        BoardUtil.licensed= this.registered;
        this.setMargins(super.width >> 4, 0);
        this.appendAll(Labels.mainMenuItems, this.registered ? 8 : 0);
        // The large bold font makes the UNREGISTERED footer stand out, while a registered footer
        // uses the default font.
        this.font= this.registered ? Font.getDefaultFont() : Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        this.addCommand(BoardUtil.selectCommand);
        this.addCommand(BoardUtil.exitCommand);
        this.setCommandListener(this);
    }
    
    public final void showNotify()
    {
        super.showNotify();
    }

    public final boolean handleCommand(int itemIndex)
    {
    	// When registered, the registration entry is not in the menu, so picks from index 3 onward
    	// shift up by one. Index 3 then means exit.
    	if (this.registered && itemIndex >= 3) {
    		++itemIndex;
    	}
        switch (itemIndex) {
        	case 0:
                board.pushScreen(new GameMenu(board));
        		return true;
        	case 1:
                board.pushScreen(new ConfigScreen(board));
        		return true;
        	case 2:
        		board.pushScreen(new HelpMenu(board));
        		return true;
        	case 3:
        		board.pushScreen(new RegistrationForm(board));
        		return true;
        	case 4:
        	// commandAction passes -1 for any command other than select, so exit is the fallback.
        	case -1:
                board.exitMIDlet();
        		return true;
        }
        return false;
    }
    
    public final void paint(Graphics g)
    {
        super.paint(g);
        
        g.setClip(0, 0, super.width, super.height);
        // The logo is drawn only when the space above the list is at least its height, so it never
        // covers the items.
        if (logo != null && super.listTop >= logo.getHeight()) {
            g.drawImage(logo, super.width >> 1, 3, Graphics.HCENTER|Graphics.TOP);
        }
        g.setFont(this.font);
        if (!this.registered) {
            g.setColor(0xff0000);
            g.drawString("UNREGISTERED", super.width >> 1, super.height, Graphics.HCENTER|Graphics.BOTTOM);
        }
        else {
            g.setColor(0x80f000);
            // The measured width includes the trailing space, which becomes the gap between the
            // two parts drawn below.
            int lineWidth= this.font.stringWidth("Registered to " + this.registeredTo); 
            if (lineWidth <= super.width) {
            	// When it fits on one line, the pair is centred as one block. The label is
            	// left-aligned at the block's left edge and the name right-aligned at its right
            	// edge. With width 176 and lineWidth 120, the block spans 28 to 148.
            	g.drawString("Registered to", (super.width-lineWidth) >> 1, super.height - 1, Graphics.LEFT|Graphics.BOTTOM);
            	g.setColor(0xffff80);
            	g.drawString(this.registeredTo, (super.width+lineWidth) >> 1, super.height - 1, Graphics.RIGHT|Graphics.BOTTOM);
            }
            else {
            	// When it is too wide, the label goes one font height higher, flush left, and the
            	// name is centred on the bottom line.
            	g.drawString("Registered to", 2, super.height - this.font.getHeight() - 1, Graphics.LEFT|Graphics.BOTTOM);
            	g.setColor(0xffff80);
            	g.drawString(this.registeredTo, super.width >> 1, super.height - 1, Graphics.HCENTER|Graphics.BOTTOM);
            }
        }
    }

    public final void commandAction(Command cmnd, Displayable disp)
    {
        this.handleCommand(cmnd == BoardUtil.selectCommand ? super.selected : -1);
    }
}
