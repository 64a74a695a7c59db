/*
 * Wraps blocking calls on monitors, barriers, conditions, processes, queues and threads so callers
 * need not handle the checked InterruptedException, and copies a child process's streams on
 * background threads. wait, both Condition awaits, the barrier await and sleep return early when
 * interrupted, while put, take, join and await(Process) retry until they complete. The blocking
 * echoStreams variants start one copy thread per stream, wait for the process, and then join those
 * threads so all copied output is written before they return.
 */
package org.jallerex.utils.concurrent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.io.NullInputStream;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.StringUtils;

public class Concurrents
{
	
    /**
     * The caller must hold the monitor, as Object.wait requires. An interrupt ends the wait
     * quietly, and the thread's interrupt flag is cleared when the exception is thrown.
     */
    public static void wait(Object monitor)
    {
        try {
            monitor.wait();
        }
        catch (InterruptedException e) {
            /* Проигнорировать */
        }
    }

    /**
     * An interrupt returns without waiting for the other parties. A broken barrier is passed to
     * Exceptions.wrap.
     */
    public static void await(CyclicBarrier b)
    {
        try {
            b.await();
        } catch (InterruptedException e) {
            /* Ignore */
        } catch (BrokenBarrierException e) {
        	Exceptions.wrap(e);
        }
    }

    /**
     * The caller must already hold the lock that owns the condition.
     */
    public static void await(Condition condition)
    {
        try {
            condition.await();
        } catch (InterruptedException e) {
            /* Ignore */
        }
    }

    /**
     * Takes the lock itself. Condition.await releases the lock while waiting and takes it back
     * before the finally block unlocks it.
     */
    public static void await(Condition condition, Lock lock)
    {
        try {
        	lock.lock();
            condition.await();
        } catch (InterruptedException e) {
            /* Ignore */
        } finally {
			lock.unlock();
        }
    }

	public static void signal(Condition condition, Lock lock)
	{
        try {
        	lock.lock();
            condition.signal();
        } finally {
			lock.unlock();
        }
	}


    /**
     * Loops until waitFor completes, so an interrupt never stops the wait and the exit code is
     * always returned.
     */
    public static int await(Process process)
    {
        int result;
        while (true) {
            try {
                result = process.waitFor();
                break;
            } catch (InterruptedException e) {
                /* Ignore */
            }
        }
        return result;
    }

    public static void sleep(int delay)
    {
        try {
            Thread.sleep(delay);
        }
        catch (InterruptedException e) {
            /* Ignore */
        }
    }
    
    /**
     * Retries after each interrupt until the value is queued.
     */
    public static <E> void put(LinkedBlockingQueue<E> queue, E value)
    {
        while (true)
            try {
                queue.put(value);
                break;
            }
            catch (InterruptedException e) {
            }
    }

    public static <E> E take(LinkedBlockingQueue<E> queue)
    {
        while (true)
            try {
                return queue.take();
            }
            catch (InterruptedException e) {
            }
    }

	public static void join(Thread thread)
	{
        while (true)
            try {
                thread.join();
                break;
            }
            catch (InterruptedException e) {
            }
	}

	 /**
	  * Starts the two output copiers and returns at once, without feeding stdin or waiting.
	  */
	 @Deprecated
    public static Thread[] echoStreams(Process p)
    {
       return new Thread[] {
            echoStream(System.err, p.getErrorStream(), false),
            echoStream(System.out, p.getInputStream(), false) };
    }

    /**
     * The third thread copies from a NullInputStream into stdin and then closes stdin. With block
     * false it returns -1 at once and leaves the threads running.
     */
    public static int echoStreams(Process p, boolean block)
    {
        Thread[] threads = {
            echoStream(System.err, p.getErrorStream(), false),
            echoStream(System.out, p.getInputStream(), false),
            echoStream(p.getOutputStream(), new NullInputStream(), true),
        };

        if (block) {
            // Waits for the process before joining the threads, so output still being copied after
            // exit is not lost.
            int code = await(p);

            for (Thread t : threads)
            	join(t);

            return code;
        }
        else
        	return -1;
    }

    /**
     * Always blocks. The input bytes from StringUtils.getBytes are written to stdin, and stdin is
     * closed afterwards.
     */
    public static int echoStreams(Process p, String input)
    {
        Thread[] threads = {
            echoStream(System.err, p.getErrorStream(), false),
            echoStream(System.out, p.getInputStream(), false),
            echoStream(p.getOutputStream(), new ByteArrayInputStream(StringUtils.getBytes(input)), true),
        };

        int code = await(p);
        for (Thread t : threads)
        	join(t);

        return code;
    }

    /**
     * Both copier threads write into the same out at the same time. out is closed only after both
     * finish, and the exit code is dropped.
     */
    public static Thread[] echoStreams(Process p, final OutputStream out)
    {
        Thread[] threads = {
            echoStream(out, p.getErrorStream(), false),
            echoStream(out, p.getInputStream(), false)
        };
        await(p);
        for (Thread t : threads)
        	join(t);
        try {
            out.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return threads;
    }

    /**
     * Copies until in is exhausted. close says whether out is closed afterwards; the output
     * copiers pass false so System.out and System.err stay open. An IOException is printed and
     * ends the thread.
     */
    public static Thread echoStream(final OutputStream out, final InputStream in,
            final boolean close)
    {
        Thread t = new Thread() {
            public void run()
            {
                try {
                    IOUtils.copyStream(out, in);
                    if (close)
                        out.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        t.start();

        return t;
    }

	public static boolean isRunning(Process process)
	{
		try {
			// exitValue throws IllegalThreadStateException while the process has not yet
			// terminated.
			process.exitValue();
			return false;
		}
		catch (IllegalThreadStateException e) {
			return true;
		}
	}
}
