/*
 * Reads one Linux process's /proc/<pid>/stat into a token array indexed by the StatConsts
 * positions. It also reads /proc/uptime at the same moment, so getUpTime measures the process's
 * age as of construction. The getters parse their token again on each call, and kill sends SIGKILL
 * by running the kill command.
 */
package org.jallerex.utils.uss.proc;

import java.io.IOException;

import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.text.Format;

public class ProcessInfo {
	/**
	 * Zero-based positions of the fields in a stat line, in the kernel's order; they index the
	 * tokens array.
	 */
	public static class StatConsts {
		public static final int PID = 0;
		public static final int COMM = 1;
		public static final int STATE = 2;
		public static final int PPID = 3;
		public static final int PGRP = 4;
		public static final int SESSION = 5;
		public static final int TTYNR = 6;
		public static final int TPGID = 7;
		public static final int FLAGS = 8;
		public static final int MINFLT = 9;
		public static final int CMINFLT = 10;
		public static final int MAJFLT = 11;
		public static final int CMAJFLT = 12;
		public static final int UTIME = 13;
		public static final int STIME = 14;
		public static final int CUTIME = 15;
		public static final int CSTIME = 16;
		public static final int PRIORITY = 17;
		public static final int NICE = 18;
		public static final int ZERO = 19;
		public static final int ITREALVALUE = 20;
		public static final int STARTTIME = 21;
		public static final int VSIZE = 22;
		public static final int RSS = 23; /* resident set size in pages */
		public static final int RLIM = 24;
		public static final int STARTCODE = 25;
		public static final int ENDCODE = 26;
		public static final int STARTSTACK = 27;
		public static final int KSTKESP = 28;
		public static final int KSTKEIP = 29;
		public static final int SIGNAL = 30;
		public static final int BLOCKED = 31;
		public static final int SIGIGNORE = 32;
		public static final int SIGCATCH = 33;
		public static final int WCHAN = 34;
		public static final int NSWAP = 35;
		public static final int CNSWAP = 36;
		public static final int EXITSIGNAL = 37;
		public static final int PROCESSOR = 38;
	}

	public ProcessInfo(String pid) throws IOException {
		this.pid = pid;
		String stat = IOUtils.loadTextFile("/proc/" + pid + "/stat");
		systemUptime = systemUptime();
		// The command name sits in parentheses and may itself contain spaces or ')', so the last
		// ')' marks where the space-separated fields resume: "123 (my prog) S 1 ..." gives PID
		// "123", COMM "(my prog)" with its parentheses, and STATE "S".
		int close = stat.lastIndexOf(')');
		String[] rest = stat.substring(close + 2).split(" ");
		// Two extra slots hold PID and COMM ahead of the fields copied from STATE onward.
		tokens = new String[rest.length + 2];
		tokens[StatConsts.PID] = stat.substring(0, stat.indexOf(' '));
		tokens[StatConsts.COMM] = stat.substring(stat.indexOf(' ') + 1, close + 1);
		System.arraycopy(rest, 0, tokens, StatConsts.STATE, rest.length);
	}

	private long systemUptime() throws IOException {
		String file = IOUtils.loadTextFile("/proc/uptime");
		String[] tokens = file.split(" ");
		// Uptime seconds are multiplied by 100, so 5000.25 s becomes 500025 hundredths, the unit
		// in which STARTTIME is compared.
		return Math.round(Double.parseDouble(tokens[0]) * 100);
	}

	public long getVirtualSize() {
		return Long.parseLong(tokens[StatConsts.VSIZE]);
	}

	public long getUpTime() {
		// The difference in hundredths times 10 gives milliseconds: 500025 - 400000 = 100025, so
		// the result is 1000250.
		return (systemUptime - Long.parseLong(tokens[StatConsts.STARTTIME])) * 10;
	}

	// resident pages converted to bytes
	public long getRss() {
		return Integer.parseInt(tokens[StatConsts.RSS]) * 4096L;
	}

	public String getState() {
		return tokens[StatConsts.STATE];
	}


	public String toString() {
		return pid + "[" + tokens[StatConsts.STATE] + "]: up: " + Format.formatTimeSpanHours(getUpTime()) + ", vsize is "
				+ Format.formatBytes(getVirtualSize()) + ", active size is " + Format.formatBytes(getRss());
	}

	public void kill() throws IOException {
		System.out.println("killing " + pid);
		// Does not wait for the kill command or check its result.
		Runtime.getRuntime().exec(new String[] { "kill", "-9", pid });
	}



	private String[] tokens;
	private long systemUptime;
	private String pid;
}
