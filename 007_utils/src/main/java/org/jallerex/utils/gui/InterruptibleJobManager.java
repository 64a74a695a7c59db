/*
 * Runs one registered job at a time on a LowPriorityThread, disabling the start buttons and
 * enabling the stop button meanwhile. Starting a job first requests interruption of the running
 * one and waits for it to end. A request only sets a flag that jobs read through isInterruptReq,
 * and a job may throw Interrupt to end quietly. createStopButton must run before start, since
 * enableButtons uses the stop button.
 */
package org.jallerex.utils.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JButton;

import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.LowPriorityThread;

public class InterruptibleJobManager {
	private volatile boolean interruptReq;
	private LowPriorityThread thread;
	private AbstractButton stopButton;
	private AbstractButton[] startButtons;
	private Runnable[] jobs;
	
	private synchronized void interrupt() {
		interruptReq = true;
	}
	public static class Interrupt extends RuntimeException {
	}

	// requests interruption and waits until the running job has terminated
	private synchronized void interruptSync() {
		interrupt();
		if (thread != null) {
			try {
				// wait releases the monitor, so searchTerminated, run by the job thread at its
				// end, can clear thread and notify.
				wait();
			} catch (InterruptedException e) {
			}
		}
		interruptReq = false;
	}
	public boolean isInterruptReq() {
		return interruptReq;
	}
	public void addJob(JButton startButton, Runnable job) {
		// Jobs without a button are dropped, so indices count only the added pairs, e.g. buttons
		// a, null, b make start(1) run b's job.
		if (startButton == null) {
			return;
		}
		startButtons = ArrayUtils.addValue(startButtons, startButton, AbstractButton.class);
		jobs = ArrayUtils.addValue(jobs, job, Runnable.class);
	}
	public void start()  {
		start(0);
	}
	public synchronized void start(final int index)  {
		interruptSync();
		thread = new LowPriorityThread("Job") {
			public void run() {
				try {
					jobs[index].run();
				}catch(Interrupt e) {
				}finally {
					searchTerminated();
				}
			}
		};
		enableButtons(false);
		thread.start();
	}
	private void enableButtons(boolean start) {
		stopButton.setEnabled(!start);
		for (AbstractButton button: startButtons) {
			button.setEnabled(start);
		}
	}
	private synchronized void searchTerminated() {
		thread = null;
		interruptReq = false;
		enableButtons(true);
		notifyAll();
	}
	public AbstractButton createStopButton() {
		stopButton =  new JButton(new AbstractAction("Stop") {
			public void actionPerformed(ActionEvent e) {
				interrupt();
			}
		});
		stopButton.setEnabled(false);
		return stopButton;
	}
}
