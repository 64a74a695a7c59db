/*
 * Caches values under keys through soft references, so the garbage collector may drop them under
 * memory pressure. getObjectFromCache returns the cached value or builds it. On each call it
 * removes map entries whose references the collector has queued, then stores a fresh reference.
 * CACHE is a shared instance.
 */
package org.jallerex.utils.lang;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.Hashtable;

public class SoftCache {
	
	public static final SoftCache CACHE = new SoftCache();
	
	public interface ObjectBuilderT<T,E extends Throwable> {
		T build() throws E;
	}
	
	public interface ObjectBuilder<T> extends ObjectBuilderT<T, RuntimeException> {
	}
	
	private static class ObjectReference extends SoftReference<Object> {
		/**
		 * Remembers its key so that, once the reference is queued, its map entry can be found and
		 * removed.
		 */
		private Object key;

		public ObjectReference(Object key, Object referent, ReferenceQueue<Object> objectCacheQueue) {
			super(referent, objectCacheQueue);
			this.key = key;
		}
	}
	
	private Hashtable<Object, ObjectReference> objectCache = new Hashtable<Object, ObjectReference>();
	private ReferenceQueue<Object> objectCacheQueue = new ReferenceQueue<Object>();
	
	public synchronized void flush() {
		objectCache.clear();
	}
	
	public void register(Object key, Object value) {
		objectCache.put(key, new ObjectReference(key, value, objectCacheQueue));
	}
	
	public synchronized <T,E extends Throwable> T getObjectFromCache(Object key, ObjectBuilderT<T,E> builder) throws E {
		T object = null;
		ObjectReference ref = objectCache.get(key);
		if (ref != null) {
			@SuppressWarnings("unchecked")
			T val = (T) ref.get();
			object = val;
		}
		// A cleared reference or a builder result of null leads to a new build, since null is
		// never served from the cache.
		if (object == null) {
			object = builder.build();
		}
		while (true) {
			if ((ref = (ObjectReference) objectCacheQueue.poll()) == null) {
				break;
			}
			objectCache.remove(ref.key);
		}
		// A fresh reference is stored even on a hit.
		objectCache.put(key, new ObjectReference(key, object, objectCacheQueue));
		return object;
	}
	
	public void flush(String key) {
		objectCache.remove(key);
	}
}
