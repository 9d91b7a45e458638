/*
 * Preferences menu that shows fixed options, then optional items for Bluetooth, alpha drawing and
 * pointer input, and writes each shown value back to GameSettings on accept. Each optional item
 * records its position in an index field as it is added, so applySettings reads only the items
 * that exist. createItem rebuilds item 3 whenever the Anim.Type choice changes, and applySettings
 * reads it back according to the same choice. After an accept the settings are saved, a short
 * confirmation appears and close replaces the accept and cancel commands.
 */
package unnamed;

import com.calnozo.hsboard.HSBoard;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class SettingsMenu extends MenuCanvas implements CommandListener {
   private HSBoard board;
   private GameSettings settings;
   private MessageBox overlay;
   private int cursorIndex;
   private int discoveredIndex;
   private int msgEffectIndex;
   private int selectorIndex;


   public SettingsMenu(HSBoard b) {
      super(Labels.SUBMENU_ITEMS[1], b.supportsAlpha && b.settings.menuHighlight == 1?8:0);
      // An index of -1 means that optional item was not added, so applySettings skips it.
      this.cursorIndex = -1;
      this.discoveredIndex = -1;
      this.msgEffectIndex = -1;
      this.selectorIndex = -1;
      this.board = b;
      this.settings = this.board.settings;
      super.bgColor = 0x401000;
      if(b.supportsAlpha) {
         // The highlight flag is set only where alpha drawing is supported.
         super.highlight = this.settings.menuHighlight == 1;
      }

      this.buildItems();
      this.addCommands();
      this.overlay = null;
   }

   private void buildItems() {

      String[] labels = Labels.OPTION_LABELS;
      int itemcount = labels.length;

      super.setMargins(10, 0);
      
      for(int i = 0; i < itemcount; ++i) {
      	 String[] choices = Labels.CONFIG_CHOICES[i];
         // Items 0, 1 and 2 show substitute, autoSave and animationType. The ranges below keep each value
         // within its choice list.
         IndexCursor item = new IndexCursor(labels[i], choices, i == 0?this.settings.substitute:(i == 1?Util.boolToInt(this.settings.autoSave):this.settings.animationType));
         item.setRange(0, choices.length - 1);
         super.addItem(item);
      }

      // This lands at index 3 only if OPTION_LABELS holds exactly three labels, since
      // onValueChanged and applySettings use indexes 2 and 3 directly.
      super.addItem(this.createItem(this.settings.animationType));
      if(this.board.hasBluetooth) {
         // Each optional index is the item count just before its item is added.
         this.discoveredIndex = super.itemCount();
         super.addItem(new IndexCursor("Discovered:", Labels.OFF_ON, Util.boolToInt(this.settings.discoverable)));
      }

      if(this.board.supportsAlpha) {
         this.msgEffectIndex = super.itemCount();
         super.addItem(new IndexCursor("Msg Effect:", Labels.RAISE_UNFADE, this.settings.messageEffect));
         this.selectorIndex = super.itemCount();
         super.addItem(new IndexCursor("Menu Selector:", Labels.UNDERLINE_HIGHLIGHT, this.settings.menuHighlight));
      }

      if(this.settings.pointerSupported) {
         int cursorValue = Util.boolToInt(this.settings.useKeys);
         this.cursorIndex = super.itemCount();
         super.addItem(new IndexCursor("Cursor:", Labels.OFF_ON, cursorValue));
      } else {
         // Without pointer support, key control is forced on and no Cursor item is shown.
         this.settings.useKeys = true;
      }

   }

   // The fourth item depends on the value chosen in the third one.
   private IndexCursor createItem(int animType) {
      IndexCursor item;
      if(animType == 0) {
         item = new IndexCursor("Show Paths:", Labels.OFF_ON, Util.boolToInt(this.settings.showPaths));
      } else {
         item = new IndexCursor("Anim.Speed:", Labels.SPEED_NAMES, this.settings.animationSpeed);
      }

      return item;
   }

   private void addCommands() {
      this.addCommand(Util.cancelCommand);
      this.addCommand(Util.acceptCommand);
      this.addCommand(Util.helpCommand);
      this.setCommandListener(this);
   }

   public final boolean handleCommand(int command) {
      this.commandAction(command < 0?Util.cancelCommand:Util.acceptCommand, this);
      return true;
   }

   public final void commandAction(Command c, Displayable d) {
      if(c == Util.acceptCommand) {
         this.applySettings();
         // After an accept only close remains, and close goes to the branch that leaves the menu.
         this.removeCommand(Util.acceptCommand);
         this.removeCommand(Util.cancelCommand);
         this.addCommand(Util.closeCommand);
      } else if(c == Util.helpCommand) {
         this.board.pushScreen(new InfoForm(this.board, Labels.HELP_MENU_ITEMS[2], TextResources.settingsHelp, TextResources.helpWithHowToConfigure[2]));
      } else {
         if(this.overlay != null) {
            this.overlay.cancel();
         }

         // The menu pops only while it is the top screen.
         if(this.board.currentScreen == this) {
            this.board.popScreen();
         }
      }

   }

   public final void onValueChanged() {
      // Changing the Anim.Type choice rebuilds item 3 from the stored settings, not from the value
      // shown before.
      if(this.selected == 2) {
         super.setItem(3, this.createItem(super.getItemValue(2)));
         this.refreshNow();
      }

   }

   public final void paint(Graphics g) {
      super.paint(g);
      if(this.overlay != null && !this.overlay.paint(g, super.width, super.height)) {
         this.overlay = null;
      }

   }

   private void applySettings() {
      this.settings.substitute = super.getItemValue(0);
      int animType = super.getItemValue(2);
      this.settings.animationType = animType;
      this.settings.autoSave = Util.intToBool(super.getItemValue(1));
      // Item 3 is read the same way createItem built it, based on the chosen Anim.Type value.
      int value = super.getItemValue(3);
      if(animType == 0) {
         this.settings.showPaths = Util.intToBool(value);
      } else {
         this.settings.animationSpeed = value;
      }

      if(this.cursorIndex >= 0) {
         this.settings.useKeys = Util.intToBool(super.getItemValue(this.cursorIndex));
      }

      if(this.discoveredIndex >= 0) {
         this.settings.discoverable = Util.intToBool(super.getItemValue(this.discoveredIndex));
      }

      if(this.msgEffectIndex >= 0) {
         this.settings.messageEffect = super.getItemValue(this.msgEffectIndex);
      }

      int selectorValue;
      // menuHighlight and the menu's own highlight change only when a different value was chosen,
      // so the new look appears at once.
      if(this.selectorIndex >= 0 && (selectorValue = super.getItemValue(this.selectorIndex)) != this.settings.menuHighlight) {
         this.settings.menuHighlight = selectorValue;
         super.setHighlight(selectorValue == 1);
      }

      this.settings.save(2);
      this.overlay = new MessageBox(this.board, this);
      // The confirmation stays for 500 ms and then closes itself.
      this.overlay.setHoldTime(500);
      this.overlay.setCloseWhenDone(true);
      this.overlay.setFadeLevel(0);
      this.overlay.showMessages(super.titleFont, Labels.PREFS_ACCEPTED_MESSAGE);
   }
}
