/*
 * Two-way table between ActionType values and short text codes. It is built once, on first use,
 * from the actionCodes.txt resource next to this class.
 */
package org.jallerex.utils.printing;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Hashtable;

import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.ResourceManager;

public class ActionTypeCodes {

	private static ActionTypeCodes instance;

	private Hashtable<String, ActionType> codeToAction = new Hashtable<String, ActionType>();
	private Hashtable<ActionType, String> actionToCode = new Hashtable<ActionType, String>();


	/**
	 * Synchronized lazy load. instance is set only after load succeeds, so a failed load leaves it
	 * null and the next call retries. The IOException is rethrown wrapped.
	 */
	private static synchronized ActionTypeCodes getInstance() {
		if (instance == null) {
			ActionTypeCodes codes = new ActionTypeCodes();
			try {
				codes.load();
			} catch (IOException e) {
				throw Exceptions.wrap(e);
			}
			instance = codes;
		}
		return instance;
	}
	private void load() throws IOException {
		BufferedReader reader=null;
        try {
            reader=new BufferedReader(ResourceManager.getReader("actionCodes.txt",getClass()));
            String line;
            while ((line = reader.readLine())!=null) {
                // A line is used only if it splits on whitespace into exactly two tokens, code
                // then enum name; other lines are ignored. An unknown name makes valueOf throw,
                // and a repeated code or action keeps the last line's mapping.
                String[] strings = line.split("\\s+");
                if (strings.length==2) {
                    String code = strings[0];
                    ActionType action = ActionType.valueOf(strings[1]);
                    codeToAction.put(code, action);
                    actionToCode.put(action, code);
                }
            }
        }
        finally {
            if (reader!=null) reader.close();
        }
    }

	public static String getCodeForAction(ActionType type) {
		// Gives null for an action or code absent from the table.
		return getInstance().actionToCode.get(type);
	}
	public static ActionType getActionForCode(String code) {
		return getInstance().codeToAction.get(code);
	}
}
