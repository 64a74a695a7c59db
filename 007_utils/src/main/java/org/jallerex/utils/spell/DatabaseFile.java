/*
 * Loads a word list in which each space-separated field is an entry of the form word or
 * word/flags; an entry may hold a {a,b} list that expands into several entries. Every entry is
 * indexed three ways: by word, by each of its flag chars, and in a list of unflagged entries,
 * while the flags set records every flag seen. These indexes feed printStatistics, getEntry and
 * the XML export, which writes the entries sorted case-insensitively.
 */
package org.jallerex.utils.spell;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.TreeSet;

import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.xml.XmlWriter;

public class DatabaseFile {

	/**
	 * Keyed by word, so a repeated word replaces its earlier entry here, while entriesByFlag and
	 * unflagged keep both entries.
	 */
	private Hashtable<String, DatabaseFileEntry> entries = new Hashtable<String, DatabaseFileEntry>();
	private Hashtable<Character, ArrayList<DatabaseFileEntry>> entriesByFlag = new Hashtable<Character, ArrayList<DatabaseFileEntry>>();
	private ArrayList<DatabaseFileEntry> unflagged = new ArrayList<DatabaseFileEntry>();
	private TreeSet<Character> flags = new TreeSet<Character>();

	public static DatabaseFile loadFile(String fileName, String charset) throws IOException {
		DatabaseFile file = new DatabaseFile();
		file.load(fileName, charset);
		return file;
	}

	/**
	 * The reader is closed in finally, even when opening, reading or decoding fails.
	 */
	public void load(String fileName, String charset) throws FileNotFoundException, IOException, UnsupportedEncodingException {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), charset));
			for(String line = reader.readLine(); line != null; line = reader.readLine()) {
				// Fields are separated by single spaces, and each non-empty field is one entry.
				String[] fields = line.trim().split(" ");
				for(int i = 0; i < fields.length; i++) {
					if(fields[i].length() > 0) processLine(fields[i]);
				}
			}
		}
		finally {
			if(reader != null) reader.close();
		}
	}

	private void processLine(String line) {
		int start, end;
		// Only the first brace pair is expanded per call, and recursion handles any further ones.
		// Example: "walk{s,ed}/A" gives "walks/A" and "walked/A".
		if((start = line.indexOf('{')) != -1 && (end = line.indexOf('}', start)) != -1) {
			String[] list = line.substring(start+1, end).split(",");
			String restStart = line.substring(0, start), restEnd = line.substring(end+1);
			for(int i = 0; i < list.length; i++) {
				String token = list[i].trim();
				processLine(restStart + token + restEnd);
			}
		}
		else {
			// The first slash splits the word from its flags; with no slash the entry has null
			// flags.
			int slash = line.indexOf('/');
			addEntry(
					slash == -1 ?
							new DatabaseFileEntry(line) :
							new DatabaseFileEntry(line.substring(0, slash), line.substring(slash+1))
					);
		}
	}

	private void addEntry(DatabaseFileEntry entry) {
		entries.put(entry.getValue(), entry);
		if(entry.flagSet().contains('/')) {
			System.out.println();
		}
		for(char flag : entry.flagSet()) {
			CollectionUtils.addToArrayListMap(entriesByFlag, flag, entry);
			flags.add(flag);
		}
		if(entry.flagSet().isEmpty()) {
			unflagged.add(entry);
		}
		
	}

	public void printStatistics(String fileName) throws IOException {
		PrintWriter writer = null;
		try {
			writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName), StringUtils.UTF8));
			printStatistics(writer);
		}
		finally {
			if(writer != null) writer.close();
		}
	}

	public void printStatistics(PrintWriter writer) {
		writer.println("Total entries: " + entries.size());
		writer.println("Flagged/unflaged: " + (entries.size() - unflagged.size()) + "/" + unflagged.size());
		writer.println("Flags: " + flags.size() + ": " + StringUtils.join(flags, ""));
		writer.println();
		for(char flag : flags) {
			HashSet<String> usedFlags = new HashSet<String>();
			ArrayList<DatabaseFileEntry> flagEntries = entriesByFlag.get(flag);
			// flagEntries is never null here, because addEntry adds each flag to flags and to
			// entriesByFlag together.
			writer.println("Flag: " + flag + ": " + flagEntries.size());
			for(DatabaseFileEntry entry : flagEntries) {
				// Prints one sample entry per distinct flag string that carries this flag; for
				// entries a/AB and b/AB, only a/AB is printed.
				if(!usedFlags.contains(entry.getFlags())) {
					usedFlags.add(entry.getFlags());
					writer.println(entry);
				}
			}
			writer.println();
		}
	}

	/**
	 * Returns null when no entry has exactly this word.
	 */
	public DatabaseFileEntry getEntry(String baseForm) {
		return entries.get(baseForm);
	}

	public void save(String fileName) throws IOException {
		XmlWriter writer = null;
		try {
			writer = new XmlWriter(new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName), StringUtils.UTF8)));
			writeXml(writer);
		}
		finally {
			if(writer != null) writer.close();
		}
	}

	public void writeXml(XmlWriter writer) {
		writer.writeStartElement("databaseFile");
		ArrayList<DatabaseFileEntry> sorted = new ArrayList<DatabaseFileEntry>(entries.values());
		// Sorted with DatabaseFileEntry.compareTo, which ignores case, so the output order does
		// not depend on Hashtable order.
		Collections.sort(sorted);
		for(DatabaseFileEntry entry : sorted) {
			entry.writeXml(writer);
		}
		writer.writeEndElement("databaseFile");
	}

}
