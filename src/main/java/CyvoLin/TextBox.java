/*
 * TextBox subclass that adds a shared clipboard list to any text box. It acts as its own command
 * listener and keeps the caller's listener aside, so clipboard commands are handled here and all
 * other commands are forwarded. The static list is filled from the cut store once, when the class
 * loads. Copy all, Add, Change and Delete keep the list and the store in step through
 * MIDlet.addCut and updateCut.
 */
package CyvoLin;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class TextBox extends javax.microedition.lcdui.TextBox implements CommandListener {
	/**
	 * The caller's listener; setCommandListener is overridden to store it here, so this object
	 * stays registered with the platform.
	 */
	private CommandListener listener;

	public final static List list = new List("Clipboard", List.IMPLICIT);
	
	/**
	 * Several commands share type OK, but commandAction compares them by identity, so their types
	 * only affect where the device places them.
	 */
	private final static Command clipboardCmd = new Command("Clipboard", Command.OK, 1);
	
	private final static Command backCmd = new Command("Back ", Command.BACK, 1);
	
	private final static Command pasteCmd = new Command("Paste ", Command.EXIT, 1);
	
	private final static Command changeCmd = new Command("Change ", Command.OK, 1);
	
	private final static Command saveCmd = new Command("Save ", Command.OK, 1);
	private final static Command cancelCmd = new Command("Cancel ", Command.CANCEL, 1);
	private final static Command addCmd = new Command("Add ", Command.OK, 1);
	
	private final static Command copyAllCmd = new Command("Copy all", Command.OK, 1);
	
	private final static Command deleteCmd = new Command("Delete ", Command.SCREEN, 1);
	private final static Command emptyCmd = new Command("Empty ", Command.CANCEL, 1);
	
	static {
		MIDlet.loadCuts(list);
		list.addCommand(pasteCmd);
		list.setSelectCommand(pasteCmd);
		list.addCommand(deleteCmd);
		list.addCommand(changeCmd);		
		list.addCommand(backCmd);
	}
	public TextBox(String title, String text, int maxSize, int constraints) {
		super(title, text, maxSize, constraints);
		super.setCommandListener(this);
		super.addCommand(clipboardCmd);
		super.addCommand(copyAllCmd);
		super.addCommand(emptyCmd);
	}
	public void setCommandListener(CommandListener commandListener) {
		listener = commandListener;
	}
	public void commandAction(Command command, Displayable displayable) {
		if(command==emptyCmd){
			this.setString("");
		}else if (command == clipboardCmd) {
			list.setCommandListener(this);
			MIDlet.display.setCurrent(list);
		} else if (command == pasteCmd) {
			// Inserts at the caret; failures such as going over maxSize are ignored.
			if (list.size() > 0 && list.getSelectedIndex() >= 0) {
				try {
					insert(list.getString(list.getSelectedIndex()), this.getCaretPosition());
				} catch (Exception e) {
				}
			}
			MIDlet.display.setCurrent(this);
		} else if (command == deleteCmd) {
			if (list.size() > 0) {
				int selected;
				if ((selected = list.getSelectedIndex()) >= 0) {
					// Removes every stored copy of that text, while only the selected list row is
					// deleted.
					MIDlet.updateCut(list.getString(selected), null);
					list.delete(selected);
				}
			}
		} else if (command == backCmd) {
			MIDlet.display.setCurrent(this);
		} else if (command == copyAllCmd) {
			String text = this.getString();
			MIDlet.addCut(text);
			// New snippets go to index 0 to match addCut, which stores them first.
			list.insert(0, text, null);
		} else if (command == changeCmd) {
			if (list.size() > 0) {
				int selected;
				if ((selected = list.getSelectedIndex()) >= 0) {
					String text = list.getString(selected);
					// Maximum size is the text length plus 4096, which leaves room for the edit to
					// grow.
					javax.microedition.lcdui.TextBox tb = new javax.microedition.lcdui.TextBox("Change ", text, text.length() + 4096, 0);
					tb.addCommand(saveCmd);
					tb.addCommand(cancelCmd);
					tb.addCommand(addCmd);
					tb.setCommandListener(this);
					MIDlet.display.setCurrent(tb);
				}
			}
		} else if (command == saveCmd) {
			// Relies on the list selection still pointing at the entry that Change opened.
			int selected = list.getSelectedIndex();
			String text = ((javax.microedition.lcdui.TextBox) displayable).getString();
			String snap;
			// Unchanged text skips rewriting the store.
			if (!(snap = list.getString(selected)).equals(text)) {
				MIDlet.updateCut(snap, text);
				list.set(selected, text, null);
			}			
			MIDlet.display.setCurrent(list);
		} else if (command == addCmd) {
			String text = ((javax.microedition.lcdui.TextBox) displayable).getString();
			MIDlet.addCut(text);
			list.insert(0, text, null);
			MIDlet.display.setCurrent(list);
		} else if (command == cancelCmd) {
			MIDlet.display.setCurrent(list);
		} else {
			// Commands this class does not own go to the caller's listener, and are dropped if
			// none was set.
			if (listener != null) {
				listener.commandAction(command, displayable);
			}
		}
	}
}
