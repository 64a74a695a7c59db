/*
 * Holds the two file names and the timeStamp option for a diff. They are filled either by parsing
 * command-line words through the CmdLineProcessor overrides or set directly by the other
 * constructors.
 */
package org.jallerex.utils.diff;

import org.jallerex.utils.misc.cmdLine.CmdLineProcessor;

public class DiffArguments extends CmdLineProcessor {

	private String file1;
	private String file2;
	private boolean timeStamp;

	public DiffArguments(String[] args) {
		super(args);
	}

	/**
	 * Copies only the timeStamp option from the given arguments and takes the two files from the
	 * parameters.
	 */
	public DiffArguments(String file1, String file2, DiffArguments args) {
		this.file1 = file1;
		this.file2 = file2;
		this.timeStamp = args.timeStamp;
	}

	public DiffArguments(String file1, String file2, boolean timeStamp) {
		this.file1 = file1;
		this.file2 = file2;
		this.timeStamp = timeStamp;
	}

	/**
	 * Leaves timeStamp false.
	 */
	public DiffArguments(String file1, String file2) {
		this.file1 = file1;
		this.file2 = file2;
	}

	protected void postCheck() {
		if (file1 == null || file2 == null)
			error("two files must be specified");
	}


	/**
	 * Positional words fill file1 and then file2. A third word reports an error.
	 */
	protected void processArg() {
		if (file1 == null)
			file1 = next();
		else if (file2 == null)
			file2 = next();
		else
			error("too many arguments");
	}

	/**
	 * Only -timeStamp is handled here; every other flag goes to the base class's handling.
	 */
	protected void processFlag() {
		if (equals("-timeStamp"))
			timeStamp = true;
		else
			super.processFlag();
	}

	public String getFile1() {
		return file1;
	}

	public String getFile2() {
		return file2;
	}

	public boolean isTimeStamp() {
		return timeStamp;
	}
}
