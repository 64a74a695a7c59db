/*
 * Supplies the token stream with a position string, plus registries: user and known macros, user
 * and known environments, user theorems and known special characters. processInputMacro handles an
 * input macro's argument string, and getMacros exposes the macro table itself.
 */
package org.jallerex.richDoc.io.imPort.latex;

import java.io.IOException;
import java.util.Hashtable;

public interface MacroProcessor {

	Token getToken() throws IOException;

	String getPosition();

	Hashtable<String, AbstractMacroProcessor.Macro> getMacros();

	void processInputMacro(String arg) throws IOException;

	AbstractMacroProcessor.Macro getUserMacro(String name);

	AbstractMacroProcessor.Macro getKnownMacro(String name);

	void addUserMacro(String name, AbstractMacroProcessor.Macro macro);

	void addUserTheorem(String name, AbstractMacroProcessor.Theorem theorem);

	AbstractMacroProcessor.Environment getUserEnvironment(String name);

	AbstractMacroProcessor.Environment getKnownEnvironment(String name);

	void addUserEnvironment(String name, AbstractMacroProcessor.Environment env);

	AbstractMacroProcessor.Theorem getUserTheorem(String name);

	AbstractMacroProcessor.SpecialCharacter getKnownSpecialCharacter(String name);

	void addKnownMacro(String name, AbstractMacroProcessor.Macro macro);

}
