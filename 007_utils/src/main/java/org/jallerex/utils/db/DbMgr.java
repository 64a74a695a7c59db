/*
 * Stores binary objects in one random-access file, each addressed by its byte offset and stored
 * with a short type code that picks the loader used to read it back. The constructor registers the
 * DbMgrInfo loaders, opens or creates the file, can take an exclusive file lock, checks the header
 * and installs a shutdown hook. getObject looks in a soft-reference cache keyed by offset before
 * it seeks and loads. Changed objects wait in an offset-ordered dirty pool, which is written out
 * when it grows past a threshold, when a timer fires, or in shutDown. A Stat object samples cache
 * and file counters once a second.
 */
package org.jallerex.utils.db;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.AccessControlException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.TreeMap;

import javax.swing.Timer;

import org.jallerex.utils.concurrent.GaugeTimer;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.FixedLengthLongQueue;
import org.jallerex.utils.lang.FloatingAverage;
import org.jallerex.utils.lang.MyHashtable;
import org.jallerex.utils.lang.RuntimeUtils;
import org.jallerex.utils.logging.LoggerUtils;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.misc.splash.SplashScreen;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.text.Format;

/**
 * DbMgr manages database file containing binary objects, implementing IDObject. <br>
 * 
 * Database contents is treated as a tree, with one object treated as a root.
 * Caching is used to read and write objects, dirty pool - for delayed writing of them. <br> 
 */
public class DbMgr {
	/**
	 * Maps each type code to its loader; codes follow registration order, starting at 0.
	 */
	private Hashtable<Short, DbMgrObjectLoader> codeToLoader = new Hashtable<Short, DbMgrObjectLoader>();
	private Hashtable<Class<? extends IDObject>, Short> classToCode = new Hashtable<Class<? extends IDObject>, Short>();
	/**
	 * registerLoaders only receives what DbMgrInfo.getLoaders returns, so these loaders take part
	 * only when an info includes them.
	 */
	public static final DbMgrObjectLoader[] COMMON_LOADERS = {
		new DLong.Load(),
		new DString.Load(),
		new DStringNC.Load(),
		new DBinary.Load(),
		new DListImpl.Load(),
		new DTreeMap.Load(),
		new DTreeMapEntry.Load(), 
		new GenericList.Load()
	};

	private void registerLoaders(DbMgrObjectLoader[] loaders) {
		for (int i = 0; i < loaders.length; i++) {
			registerLoader(loaders[i]);
		}
	}
	
	/**
	 * The code is the map size before the put, so the third loader registered gets code 2.
	 * getObject picks a loader from the code stored at each offset, so a given file needs the same
	 * registration order every time it is opened. If two loaders share a host class, classToCode
	 * keeps the code of the later one.
	 */
	private void registerLoader(DbMgrObjectLoader load) {
		Short code = new Short((short) codeToLoader.size());
		codeToLoader.put(code, load);
		classToCode.put(load.getHostClass(), code);
	}
	
	/**
	 * For an unregistered class the map returns null, and unboxing it throws NullPointerException.
	 */
	public short getCodeForType(Class<? extends IDObject> clazz) {
		return classToCode.get(clazz).shortValue();
	}

	public DbMgrObjectLoader getLoaderForCode(short code) {
		return codeToLoader.get(code);
	}
	

	private final static int INIT_OFFSET_SIZE = 0xFFFF;
	/**
	 * The object cache, from offset to a soft reference; resetHashtable also builds it with this
	 * initial capacity.
	 */
	private MyHashtable<DOffset, MyReference> offsetToReference = new MyHashtable<DOffset, MyReference>(INIT_OFFSET_SIZE);
	
	/**
	 * Soft references whose referents the garbage collector has cleared are queued here until
	 * collectDeadReferences drains them.
	 */
	private ReferenceQueue<IDObject> queue = new ReferenceQueue<IDObject>();
	private File file;
	private IRandomAccessFile rfile;
	/**
	 * True when the file did not exist at open; it selects header writing and info.initialize in
	 * init.
	 */
	private boolean needsInitialization;
	public IRandomAccessFile getFile() { return rfile; }

	public void setLength(long length) {
		this.length = length;
	}

	public long getLength() {
		return length;
	}

	private String version = "1.0.11 beta";
	
	/**
	 * Instances by dbName; a second instance with the same name replaces the first, and
	 * shutdownAll and flushAll reach only those still in the map.
	 */
	private static HashMap<String, DbMgr> instances = new HashMap<String, DbMgr>(); 
	public static DbMgr getInstance(String dbName) {
		return instances.get(dbName);
	}
	
	/**
	 * Logical end of data; append hands out space from here, and it can be smaller than the
	 * physical file.
	 */
	private long length;
	/**
	 * Offset just past the header, where getRoot reads the root object.
	 */
	private DOffset dataStart;
	private Timer timer;
	private DbMgrInfo info;
	private boolean incompatibleVersion;
	private FileChannel channel;
	private FileLock lock;
	
	/**
	 * Keeps its offset so that unregister can still find the cache entry after the referent has
	 * been cleared.
	 */
	public static class MyReference extends SoftReference<IDObject> {
		private DOffset offset;
		public MyReference(IDObject referent, DOffset offset, ReferenceQueue<IDObject> q) {
			super(referent, q);
			this.offset = offset;
		}
		
		public DOffset getOffset() {
			return offset;
		}
	}
	
	/**
	 * @param fileName name of the database file.
	 * @param dbName name under which the instance is registered.
	 */
	@Deprecated
	public DbMgr(String fileName, String dbName, DbMgrInfo info ) {
		// This form always requests the file lock.
		this(new File(fileName), dbName, info, true);
	}
	
	/**
	 * @param file database file.
	 */
	public DbMgr(File file, String dbName, DbMgrInfo info, boolean lock) throws DbInitException {
		this(file, dbName, "1.0.11 beta", info, lock);
	}
	/**
	 * @param file database file.
	 */
	public DbMgr(File file, String dbName, String version, DbMgrInfo info, boolean lock) throws DbInitException {
		// Registration happens before init, so the instance stays in the registry even if init
		// throws. Loaders are registered first because info.initialize, called from init for a new
		// file, may need type codes.
		instances.put(dbName, this);
		registerLoaders(info.getLoaders());
		this.info = info;
		init(file, dbName, version, lock);
	}
	
	public boolean isIncompatibleVersion() {
		return incompatibleVersion;
	}

	private void init(File file,String dbName, String version, boolean lock) throws DbInitException {
		this.file = file;
		// Starts the one-second statistics timer and stores it in timer, which the catch block
		// below and shutDown stop.
		stat.registerTimer();
		needsInitialization = needsInitialization();
		try {
			rfile = openDatabaseFile(file, needsInitialization);
			
			if (lock){
				channel = rfile.getChannel();
				// tryLock returns null when another process holds an overlapping lock; the process
				// then exits with status 1 and does not wait.
				this.lock = channel.tryLock(); 
				if (this.lock == null) {
					System.err.println("Database is locked");	
					if (!GraphicsEnvironment.isHeadless()) {
						SplashScreen.disposeLater();
						MySwingUtils.showError(null, "Database\r\n  {0}\r\nis locked, exitting.", file);
					}
					rfile.close();
					System.exit(1);
					return;
				}
			}
			// Header layout: an int 0, then the version as a UTF string. A non-zero first int
			// marks a legacy file.
			if (needsInitialization) {
				rfile.writeInt(0);
				rfile.writeUTF(version);
				length = rfile.getFilePointer();
			} else {
				int storedInt = rfile.readInt();
				if (storedInt != 0) {
					// The database stays open in this case; callers must check
					// isIncompatibleVersion themselves.
					incompatibleVersion = true;
					System.err.println("Legacy database");
				} else {
					String storedVersion = rfile.readUTF();
					if (!storedVersion.equals(version)) {
						incompatibleVersion = true;
						System.err.println(MessageFormat.format("Incompatible version of the database: was {0}, expected {1}", storedVersion, version));
					}
				}
				// For an existing file the logical end is the physical length, so new objects are
				// appended after everything already stored.
				length = rfile.length();
			}
			// In both branches the file pointer now sits just past what was read or written of the
			// header, which fixes where the root object starts.
			dataStart = new DOffset(this, rfile.getFilePointer());
		} catch (Exception e) {
			// On failure, stops the statistics timer and closes the file. Setting rfile to null
			// makes isShutDown report true.
			if (timer != null) {
				timer.stop();
			}
			if (rfile != null) {
				try {
					rfile.close();
				} catch (IOException closeException) {
					closeException.printStackTrace();
				}
				rfile = null;
			}
			throw new DbMgrException("failed to open database file", e);
		}
		try {
			// The hook flushes and closes the file when the JVM exits, even if shutDown was never
			// called.
			Runtime.getRuntime().addShutdownHook(new Thread("DbMgr-ShutdownHook") {
				public void run() {
					try {
						shutDown(true);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			});
		} catch (AccessControlException e) {
			// Without permission to add hooks, opening still succeeds, but a flush then depends on
			// an explicit shutDown.
			System.err.println("shutdown hook not installed: " + e.getMessage());
		}
		try {
			// info.initialize runs only for new files. On failure, abort deletes the half-built
			// file, so the next open initializes it again.
			if (needsInitialization) {
				info.initialize(this);
			}
		} catch (DbInitException e) {
			abort(e);
		} catch (Throwable t) {
			abort(t);
		}
	}

	/**
	 * Drops all cache entries, so later getObject calls read from the file again. The dirty pool
	 * is left as it is.
	 */
	public void resetHashtable() {
		offsetToReference = new MyHashtable<DOffset, MyReference>(INIT_OFFSET_SIZE);
	}

	protected boolean needsInitialization() {
		// Creates the missing parent directories before checking whether the file exists.
		IOUtils.mkdirs(file);
		return !file.exists();
	}

	protected IRandomAccessFile openDatabaseFile(File file, boolean needsInitialization) throws IOException {
		// When initialization is requested, any file at the path is deleted first, so a new
		// database starts empty.
		if (needsInitialization) {
			file.delete();
		}

		return new BufferedRandomAccessFile(file, "rw");
	}

	private static final int COLLECT_REFERENCES_DENSITY = 1024;
	/**
	 * The counter is static, so getObject and register calls on all instances count toward the
	 * same 1024 before the queue is drained.
	 */
	private static int collectReferencesCount = COLLECT_REFERENCES_DENSITY;
	
	public boolean isShutDown() {
		return rfile == null;
	}
	
	
	public synchronized IDObject getObject(DOffset offset, boolean cachedOnly) {
		occationallyCollectDeadReferences();
		if (rfile == null) throw new DbMgrException("DatabaseManager.getObject: access to shut down database"); 
		// Offset 0 lies in the header and never holds an object, so it stands for no object, like
		// null.
		if (offset == null || offset.longValue() == 0) return null;
		MyReference ref = offsetToReference.get(offset);		
		if (ref != null) {
			Object o = ref.get();
			if (o != null) {
				stat.cacheHits.increase();
				return (IDObject)o;
			}
			// The reference was cleared but is still mapped. Recording it lets unregister skip the
			// map removal when it is later polled, so an entry that register has meanwhile put at
			// the same offset is not dropped.
			deadReferences.add(ref);
		}
		// With cachedOnly set, a miss returns null without touching the file.
		if (cachedOnly) return null;
		try {
			rfile.seek(offset.longValue());
			// Every stored object starts with its two-byte type code; the loader reads on from
			// just after it.
			short code = rfile.readShort();
			DbMgrObjectLoader loader = getLoaderForCode(code);
			if (loader == null) {
				LoggerUtils.severe(DbMgr.class, offset.toString() + ": No class with code " + code);
			}
		
			stat.cacheMisses.increase();
			Object o = loader.load(this, rfile, offset);
			return (IDObject)o;
		} catch (Exception e) {
			throw new DbMgrException("DatabaseManager.getObject failed", e);
		}
	}

	private HashSet<MyReference> deadReferences = new HashSet<MyReference>();
	private Timer autoFlushTimer;

	/**
	 * Decrements the shared counter and drains the queue each time it reaches zero.
	 */
	private void occationallyCollectDeadReferences() {
		if (--collectReferencesCount <= 0) {
			collectReferencesCount = COLLECT_REFERENCES_DENSITY;
			collectDeadReferences();
		}
	}
	
	/**
	 * poll does not block, so this drains only the references already queued.
	 */
	private synchronized void collectDeadReferences() {
		Reference ref = null;
		int count = 0;
		while ((ref = queue.poll()) != null) {
			unregister((MyReference)ref);
			count++;
		}
	}

	/**
	 * Replaces any earlier cache entry for the same offset with a new soft reference registered on
	 * queue.
	 */
	DObject register(DObject object) {
		occationallyCollectDeadReferences();
		DOffset offset = object.getOffset();
		MyReference ref = new MyReference(object, offset, queue);
		offsetToReference.put(offset, ref);
		return object;
	}
	
	private void unregister(MyReference ref) {
		if (deadReferences.contains(ref)) {
			deadReferences.remove(ref);
		} else {			
			DOffset offset = ref.getOffset();
			if (offset != null) {
				offsetToReference.remove(offset);
			}
		}
	}
	
	synchronized long length() {
		return length;
	}
	
	/**
	 * Reserves space at the logical end and returns its start: with length 100, append(20) returns
	 * 100 and leaves length at 120. The lock keeps concurrent reservations from overlapping.
	 */
	synchronized long append(long length) {
		long offset = this.length;
		this.length += length;
		return offset;
	}
	
	IRandomAccessFile getStream(DOffset offset) {
		try {
			long pos = offset.longValue(); 
			// An offset past the logical end grows the physical file first: length 100 and offset
			// 120 set the file length to 120.
			if (pos > length) {
				rfile.setLength(pos);
			}
			rfile.seek(pos);
		} catch(IOException e) {
			throw new DbMgrException("seek failed", e);
		}
		// Returns the one shared file handle, so its position holds only until the next seek by
		// any caller.
		return rfile;
	}
	
	IRandomAccessFile getStream() {
		return rfile;
	}
	
	public IDObject getRoot() {
		return getObject(dataStart, false);
	}

	private void abort(Throwable t) throws DbInitException {
		// Shuts down before deleting, so the file is closed and its lock released.
		shutDown(true);
		file.delete();
		throw t instanceof DbInitException ? (DbInitException) t : new DbInitException(t);
	}
	
	public synchronized void flushCache() {
		// Does nothing while the pool is empty. Otherwise it writes the pool, then syncs the file.
		// IO errors are printed, not thrown.
		if (!dirtyPool.isEmpty()) {
			try {
				flushDirtyPool();
				rfile.sync();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Replaces any earlier auto-flush timer. Being a Swing timer, it runs flushCache on the event
	 * dispatch thread every milis milliseconds.
	 */
	public void setAutoFlush(int milis) {
		stopAutoFlush();
		autoFlushTimer = new Timer(milis, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				flushCache();
			}
		});
		autoFlushTimer.start();
	}
	
	private void stopAutoFlush() {
		if (autoFlushTimer != null) {
			autoFlushTimer.stop();
		}
		autoFlushTimer = null;
	}

	public static class LogFlush {
	}
	
	private static GaugeTimer logTimer = new GaugeTimer(1000);

	private void flushDirtyPool() throws IOException {
		long startTime = System.nanoTime();
		LoggerUtils.fine(DbMgr.class , "flushing dirty pool of size " + Format.formatNum(dirtyPool.size()));
		long previousEnd = -1;
		// dirtyPool is a TreeMap, so objects are written in rising offset order, and previousEnd
		// is the end of the object saved just before.
		for (IDObject object: dirtyPool.values()) {
			if (previousEnd != -1) {
				long gap = object.getOffset().longValue() - previousEnd;
				// Example: an object at 1000 of size 40 ends at 1040. If the next dirty object
				// starts at 1060, the 20-byte gap is under 64, so the cached objects between 1040
				// and 1060 are written too.
				if (gap > 0 && gap < SMALL_GAP_THRESHOLD) {
					attemptToFillGap(previousEnd, object.getOffset().longValue());
				}
			}
			previousEnd = object.getOffset().longValue() + object.binarySize();
			object.save();
			// The dirty flag is reset only after save returns; if save throws, the rest of the
			// pool keeps its entries.
			object.resetDirty();
		}
		dirtyPool.clear();
		// the flush threshold follows the size of the cache
		maxDirtyPoolSize = offsetToReference.size() / 8;
		LoggerUtils.fine(DbMgr.class, "dirty pool flushed in " + Format.formatNanos(System.nanoTime() - startTime) + "s.");
		if (logTimer.expired()) {
			LoggerUtils.fine(DbMgr.class, "Memory: {0}, offset map: {1}.", Format.formatBytes(RuntimeUtils.getFreeMemory()), Format.formatNum(offsetToReference.size()));
		}
	}
	
	/**
	 * Largest gap, in bytes, between two dirty objects that attemptToFillGap is asked to cover.
	 */
	private static final int SMALL_GAP_THRESHOLD = 64;

	/**
	 * Saves the cached objects that cover the range from start to end; does nothing
	 * if any object in the range is not in the cache.
	 */
	private void attemptToFillGap(long start, long end) throws IOException {
		TreeMap<DOffset, IDObject> objectsInGap = new TreeMap<DOffset, IDObject>();
		// Walks the gap object by object, moving the cursor on by each object's binarySize: from
		// 1040, an object of size 12 leads to 1052, then one of size 8 reaches 1060 and the loop
		// ends. Any uncached or cleared offset along the way cancels the whole attempt.
		for (DOffset cursor = new DOffset(this, start); cursor.longValue() < end;) { 
			MyReference ref = offsetToReference.get(cursor);
			if (ref == null) {
				return;
			}
			IDObject object = ref.get();
			if (object == null) {
				return;
			}
			objectsInGap.put(cursor, object);
			cursor = new DOffset(this, cursor.longValue() + object.binarySize());
		}
		for (IDObject object: objectsInGap.values()) {
			// These objects are saved but keep their dirty state, since they are not in the pool.
			object.save();
		}
	}
	
	/**
	 * Holds the class lock while it shuts each instance down in turn.
	 */
	public static synchronized void shutdownAll(boolean waitForAWTShutdown) {
		for (DbMgr db: instances.values()) {
			db.shutDown(waitForAWTShutdown);
		}
	}
	
	public static synchronized void flushAll() {
		for (DbMgr db: instances.values()) {
			db.flushCache();
		}
	}

	/**
	 * Auto-flush stops first, so the timer cannot start a new flush during shutdown.
	 */
	public void shutDown(boolean waitForAWTShutdown) {
		stopAutoFlush();
		synchronized (this) {
			info.finalize(this);
			LoggerUtils.finer(DbMgr.class, "shutting down database");
			if (timer != null) {
				timer.stop();
			}
		}
		// The wait runs outside the monitor, so event-thread work that calls synchronized methods
		// such as flushCache can finish.
		if (waitForAWTShutdown) {
			MySwingUtils.waitForAWTShutdown();
		}

		synchronized (this) {
			// On a repeated call, for example from the shutdown hook after an explicit shutDown,
			// rfile is already null, so the flush and close are skipped, while info.finalize runs
			// again.
			if (rfile != null) 
				flushCache();
			try {
				if (lock != null) {
					lock.release();
					lock = null; 
				}
				if (rfile != null) {
					try {
						rfile.close();
						rfile = null;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} catch (IOException e) {
				throw new DbMgrException("DbMgr.shutDown failed", e);
			}
			rfile = null;
		}
	}
	
	
	/**
	 * Keyed by offset, so marking the same object twice keeps one entry, and flushes run in
	 * ascending file order.
	 */
	private TreeMap<DOffset, IDObject> dirtyPool = new TreeMap<DOffset, IDObject>();
	/**
	 * Threshold used until the first flush, which resets it from the cache size.
	 */
	private int maxDirtyPoolSize = 4096;

	public synchronized void dirtySet(DObject object) {
		dirtyPool.put(object.getOffset(), object);
		// Flushes synchronously in the caller's thread once the pool reaches the threshold; an
		// IOException is rethrown unchecked.
		if (dirtyPool.size() >= maxDirtyPoolSize) {
			try {
				flushDirtyPool();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		stat.cacheWrites.increase();
	}
	
	private Stat stat = new Stat();
	/**
	 * Each history keeps the last 200 samples; at one sample a second that is about 200 seconds.
	 */
	private static final int QUEUE_LENGTH = 200;

	public Stat getStat() {
		return stat;
	}

	/**
	 * A running total plus its change per sampling interval. perSecond means per second only
	 * because onTimer samples once a second.
	 */
	public static class Quantity {
		private long total;
		private long last;
		private long perSecond;
		private FloatingAverage avg = new FloatingAverage();
		private FixedLengthLongQueue history = new FixedLengthLongQueue(QUEUE_LENGTH);
		
		public void increase() {
			total++;
		}
		
		public void reset() {
			total = 0;
			last = 0;
			perSecond = 0;
			avg.reset();
			history.empty();
		}
		
		public long getTotal() {
			return total;
		}
		
		/**
		 * Lets onTimer copy totals that are counted elsewhere, such as the file's read and write
		 * counters.
		 */
		public void setTotal(long value) {
			total = value;
		}
		
		public void sample() {
			// Example: total 1500 with last 1200 gives 300 for this interval, and last becomes
			// 1500.
			perSecond = total - last;
			last = total;
			avg.addSample(perSecond);
			history.enqueue(perSecond);
		}
		
		public FixedLengthLongQueue getHistory() {
			return history;
		}
		
		public String toString() {
			return Format.formatNum(total) + "  " + Format.formatNum(perSecond) + "/s  " + Format.formatNum(MathUtils.lround(avg.mean()));
		}
		public long getPerSecond() {
			return perSecond;
		}
	}
	
	/**
	 * Non-static, so it reads the enclosing manager's cache, dirty pool, file and length.
	 */
	public class Stat {
		public Quantity cacheHits = new Quantity();
		public Quantity cacheAccesses = new Quantity();
		public Quantity cacheMisses = new Quantity();
		public Quantity cacheWrites = new Quantity();
		public Quantity fileWriteOperations = new Quantity();
		public Quantity fileBytesWritten = new Quantity();
		public Quantity fileReadOperations = new Quantity();
		public Quantity fileBytesRead = new Quantity();
		public Quantity hashAccesses = new Quantity();
		public Quantity hashIterations = new Quantity();
		
		/**
		 * Sampling and reset go through this array, so a new Quantity is only sampled and reset
		 * once it is listed here.
		 */
		private Quantity[] quantities = {
			cacheHits,
			cacheAccesses,
			cacheMisses,
			cacheWrites,
			fileWriteOperations,
			fileBytesWritten, 
			fileReadOperations,
			fileBytesRead,
			hashAccesses,
			hashIterations
		};
		
		private FixedLengthLongQueue usedMemoryHistory = new FixedLengthLongQueue(QUEUE_LENGTH);
		private FixedLengthLongQueue totalMemoryHistory = new FixedLengthLongQueue(QUEUE_LENGTH);
		private FixedLengthLongQueue freeMemoryHistory = new FixedLengthLongQueue(QUEUE_LENGTH);
		private FixedLengthLongQueue maxMemoryHistory = new FixedLengthLongQueue(QUEUE_LENGTH);
		private FixedLengthLongQueue cachedObjectsHistory = new FixedLengthLongQueue(QUEUE_LENGTH);
		private FixedLengthLongQueue cacheHitRatioHistory = new FixedLengthLongQueue(QUEUE_LENGTH);
		private FixedLengthLongQueue dirtyPoolSizeHistory = new FixedLengthLongQueue(QUEUE_LENGTH);
		private FixedLengthLongQueue averageWriteOperationSizeHistory = new FixedLengthLongQueue(QUEUE_LENGTH);

		
		private FixedLengthLongQueue[] queues = {
			usedMemoryHistory,
			totalMemoryHistory,
			freeMemoryHistory,
			maxMemoryHistory,
			cachedObjectsHistory,
			cacheHitRatioHistory,
			dirtyPoolSizeHistory,
			averageWriteOperationSizeHistory
		};
		
		/**
		 * Runs once a second on the Swing timer. The ratios below use the perSecond values from
		 * the previous sample, since this tick's sampling happens at the end.
		 */
		protected void onTimer() {
			usedMemoryHistory.enqueue(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
			totalMemoryHistory.enqueue(Runtime.getRuntime().totalMemory());
			freeMemoryHistory.enqueue(Runtime.getRuntime().freeMemory());
			maxMemoryHistory.enqueue(Runtime.getRuntime().maxMemory());
			cachedObjectsHistory.enqueue(getCacheSize());
			long cacheHits = this.cacheHits.getPerSecond();
			long cacheAccesses = this.cacheAccesses.getPerSecond();
			if (cacheAccesses > 0) {
				// Example: 90 hits out of 120 accesses enqueues 75. Seconds with no accesses add
				// no entry, so this history can skip seconds.
				cacheHitRatioHistory.enqueue(MathUtils.div(100 * cacheHits, cacheAccesses));
			}
			dirtyPoolSizeHistory.enqueue(getDirtyPoolSize());
			long fileWriteOperations = this.fileWriteOperations.getPerSecond();
			long fileBytesWritten = this.fileBytesWritten.getPerSecond();
			if (fileWriteOperations > 0) {
				averageWriteOperationSizeHistory.enqueue(MathUtils.div(fileBytesWritten, fileWriteOperations));
			}
			// Accesses are not counted on their own; the total is rebuilt as hits plus misses
			// before sampling.
			this.cacheAccesses.setTotal(this.cacheHits.getTotal() + cacheMisses.getTotal());
			// After shutdown the file counters keep their last totals.
			if (rfile != null) {
				this.fileWriteOperations.setTotal(rfile.getTotalWriteOperations());
				this.fileBytesWritten.setTotal(rfile.getTotalBytesWritten());
				fileReadOperations.setTotal(rfile.getTotalReadOperations());
				fileBytesRead.setTotal(rfile.getTotalBytesRead());
			}
			hashAccesses.setTotal(offsetToReference.getAccesses());
			hashIterations.setTotal(offsetToReference.getIterations());
			for (int i = 0; i < quantities.length; i++) {
				quantities[i].sample();
			}
		}
		
		public int getCacheSize() {
			return offsetToReference.size();
		}

		public int getCacheCapacity() {
			return offsetToReference.capacity();
		}
		
		public Collection<MyReference> getCacheReferences() {
			return Collections.unmodifiableCollection(offsetToReference.values());
		}
		
		public int getDirtyPoolSize() {
			return dirtyPool.size();
		}

		/**
		 * Stores the timer in the enclosing manager's timer field, where init's failure path and
		 * shutDown stop it.
		 */
		private void registerTimer() {
			timer = new Timer(1000, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					onTimer();
				}
			});
			timer.start();
		}		

		/**
		 * Shows "-" when there were no accesses in the last interval, which avoids a division by
		 * zero.
		 */
		public String cacheHitRatio() {
			long cacheHits = this.cacheHits.getPerSecond();
			long cacheAccesses = this.cacheAccesses.getPerSecond();
			if (cacheAccesses == 0) {
				return "-";
			}
			return "" +  MathUtils.div(100 * cacheHits, cacheAccesses) + "%";
		}
		
		public String getAverageWriteOperationSize() {
			long fileWriteOperations = this.fileWriteOperations.getPerSecond();
			long fileBytesWritten = this.fileBytesWritten.getPerSecond();
			if (fileWriteOperations == 0) {
				return "-";
			}
			return Format.formatNum(MathUtils.div(fileBytesWritten, fileWriteOperations)); 
		}
		
		public String getAverageHashIterationsPerAccess() {
			long hashAccesses = this.hashAccesses.getPerSecond();
			long hashIterations = this.hashIterations.getPerSecond();
			if (hashAccesses == 0) {
				return "-";
			}
			return Format.formatNum(MathUtils.div(hashIterations, hashAccesses)); 
		}

		
		/**
		 * Clears all counters and histories; the timer keeps running and refills them.
		 */
		public void reset() {
			for (int i = 0; i < quantities.length; i++) {
				quantities[i].reset();
			}
			for (int i = 0; i < queues.length; i++) {
				queues[i].empty();
			}
		}

		public FixedLengthLongQueue getUsedMemoryHistory() {
			return usedMemoryHistory;
		}

		public FixedLengthLongQueue getTotalMemoryHistory() {
			return totalMemoryHistory;
		}

		public FixedLengthLongQueue getFreeMemoryHistory() {
			return freeMemoryHistory;
		}

		public FixedLengthLongQueue getMaxMemoryHistory() {
			return maxMemoryHistory;
		}

		public FixedLengthLongQueue getCachedObjectsHistory() {
			return cachedObjectsHistory;
		}

		public FixedLengthLongQueue getCacheHitRatioHistory() {
			return cacheHitRatioHistory;
		}

		public FixedLengthLongQueue getDirtyPoolSizeHistory() {
			return dirtyPoolSizeHistory;
		}

		public FixedLengthLongQueue getAverageWriteOperationSizeHistory() {
			return averageWriteOperationSizeHistory;
		}
		
		/**
		 * Returns the logical end of data, which can be less than the physical file length.
		 */
		public long getFileSize() {
			return length;
		}
	}
}
