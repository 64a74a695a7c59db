/*
 * Holds a macro's name, star flag, optional argument and ordered list of mandatory arguments, each
 * a token array, and compares them by value. Callers fill arguments through the live list that
 * getMandatory returns.
 */
package org.jallerex.richDoc.io.imPort.latex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jallerex.utils.algorithms.DefaultComparator;
import org.jallerex.utils.lang.StringUtils;

public class MacroTokenBase implements Token, Cloneable {
	private String name;
	private Token[] optional;
	private ArrayList<Token[]> mandatory = new ArrayList<>();
	protected boolean alt;

	public MacroTokenBase(String name) {
		this.name = name;
	}

	public MacroTokenBase(String name, boolean alt) {
		this.name = name;
		this.alt = alt;
	}

	protected String getRawEnvName() {
		return StringUtils.join(getMandatory(0), "");
	}

	public boolean isEnvStart() {
		return "begin".equals(getName());
	}

	public boolean isEnvEnd() {
		return "end".equals(getName());
	}

	public boolean isAlt() {
		// For \begin the star comes from the environment name, e.g. begin{figure*}; for other
		// macros from the alt flag.
		return isEnvStart() ? getRawEnvName().endsWith("*") : alt;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public final List<Token[]> getMandatory() {
		return mandatory;
	}

	public final Token[] getOptional() {
		return optional;
	}

	public void setOptional(Token[] optional) {
		this.optional = optional;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		MacroTokenBase peer = (MacroTokenBase) obj;
		if (!DefaultComparator.equal(name, peer.name)) {
			return false;
		}
		if ((optional == null) != (peer.optional == null)) {
			return false;
		}
		if (mandatory.size() != peer.mandatory.size()) {
			return false;
		}
		if (optional != null && !Arrays.equals(optional, peer.optional)) {
			return false;
		}
		for (int i = 0; i < mandatory.size(); i++) {
			if (!Arrays.equals(mandatory.get(i), peer.mandatory.get(i))) {
				return false;
			}
		}
		return true;
	}

	public Token[] getMandatory(int index) {
		// Throws IndexOutOfBoundsException when index is not below the number of mandatory
		// arguments.
		return mandatory.get(index);
	}

	public String getMandatoryAsText(int index) {
		// Joins with StringUtils, while mandatoryAsText concatenates each token's toString.
		return StringUtils.join(mandatory.get(index), "");
	}

	public String mandatoryAsText(int index) {
		StringBuffer buffer = new StringBuffer();
		Token[] tokens = getMandatory(index);
		for (int i = 0; i < tokens.length; i++) {
			buffer.append(tokens[i].toString());
		}
		return buffer.toString();
	}

	protected MacroTokenBase clone() throws CloneNotSupportedException {
		return (MacroTokenBase) super.clone();
	}
}
