/*
 * A command-line tool that parses a binary playback file into actions and removes save/restore
 * clip pairs that enclose no clip action. It writes the remaining actions to a zip entry named
 * "1", between a version header and an end-of-file code, and prints each action with a running
 * count.
 */
package org.jallerex.richDoc.drawing.model;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.printing.ActionType;
import org.jallerex.utils.printing.BinaryFilePlaybackParser;
import org.jallerex.utils.printing.PlaybackAction;

public class MetafileProcessor {

	private byte[] data;
	private ArrayList<PlaybackAction> actions;

	public MetafileProcessor(final byte[] data) {
		this.data = data;
	}
	
	/**
	 * Header order is the version code, then the parser's two version shorts; after the actions,
	 * the end-of-file code.
	 */
	public void run() throws IOException {
		final BinaryFilePlaybackParser parser = new BinaryFilePlaybackParser(new ByteArrayInputStream(data));
		actions = new ArrayList<>(Arrays.asList(parser.getActionQueue()));
		final ZipOutputStream out = new ZipOutputStream(new FileOutputStream("tmp\\out\\h2fKYkrXxhJNvmSj.zip"));
		{
			final ZipEntry entry = new ZipEntry("1");
			out.putNextEntry(entry);
			out.write(IOUtils.toUtfZeroPad(ActionType.version.getCode()));
			IOUtils.writeShort(out, parser.getVersion()[0]);
			IOUtils.writeShort(out, parser.getVersion()[1]);
		}
		processActions();
		int c = 1;
		for(final PlaybackAction action:actions) {
			System.out.println(c++ +" "+action);
			action.write(out);
		}
		out.write(IOUtils.toUtfZeroPad(ActionType.endOfFile.getCode()));
		out.close();
	}
	
	private void processActions() {
		removeExtraClipSaves();
	}
	
	/**
	 * Pairs each SaveClip with its RestoreClip using a stack of open save indices; a Clip marks
	 * only the innermost open save as required. For example, with SaveClip at 0, another action at
	 * 1, RestoreClip at 2, then SaveClip 3, Clip 4, RestoreClip 5, the pair 0 and 2 is removed and
	 * 3 to 5 stay. A save with no matching restore is kept.
	 */
	private void removeExtraClipSaves() {
		final ArrayList<Integer> saveClips = new ArrayList<>();
		final LinkedList<Integer> saveClipStack = new LinkedList<>();
		final HashSet<Integer> requiredClips = new HashSet<>();
		final Hashtable<Integer, Integer> restoreClips = new Hashtable<>();
		for(int i=0;i<actions.size();++i)
			if(actions.get(i) instanceof BinaryFilePlaybackParser.SaveClip) {
				saveClips.add(i);
				saveClipStack.add(i);
			} else if(actions.get(i) instanceof BinaryFilePlaybackParser.Clip && !saveClipStack.isEmpty())
				requiredClips.add(saveClipStack.getLast());
			else if(actions.get(i) instanceof BinaryFilePlaybackParser.RestoreClip && !saveClipStack.isEmpty())
				restoreClips.put(saveClipStack.removeLast(), i);
		final ArrayList<Integer> toRemove = new ArrayList<>();
		for(int index:saveClips)
			if(!requiredClips.contains(index)) {
				final Integer restore = restoreClips.get(index);
				if(restore != null) {
					toRemove.add(index);
					toRemove.add(restore);
				}
			}
		// Removing from the highest index down keeps the lower indices still to be removed valid;
		// the int loop variable makes this remove by position.
		Collections.sort(toRemove,Collections.reverseOrder());
		for(int index:toRemove)
			actions.remove(index);
	}
	
	public static void main(final String[] args) throws IOException {
		new MetafileProcessor(IOUtils.loadBinaryFile("tmp\\h2fKYkrXxhJNvmSj.zip")).run();
	}
}
