/*
 * Holds one shared static table from style keys to bullet instances, filled with the built-in
 * styles when the class loads and extended through registerBullet.
 */
package org.jallerex.richDoc.view.bullets;

import java.util.Hashtable;

public class BulletRegistry {
	private static Hashtable<String,IBullet> bullets =  createTable();
	
	
	

	/**
	 * A null key gets a new filled dot that is not stored, because Hashtable rejects null keys.
	 */
	public static IBullet getBullet(String key) {
		if( key == null )
			return new DotBullet(true);
		IBullet res = bullets.get(key);
		// An unknown key falls back to a filled dot, and that instance is stored so later lookups
		// of the key return the same object.
		if(res == null) {
			res = new DotBullet(true);
			bullets.put(key, res);
		}
		return res;
	}
	
	/**
	 * Replaces any bullet already stored under the key; Hashtable throws NullPointerException for
	 * a null key or bullet.
	 */
	public static void registerBullet(String key,IBullet bullet) {
		bullets.put(key, bullet);
	}

	private static Hashtable<String, IBullet> createTable() {
		Hashtable<String,IBullet> bullets = new Hashtable<String,IBullet>();
		bullets.put("dot", new DotBullet(true));
		bullets.put("todo", new TodoBullet(false));
		bullets.put("done", new TodoBullet(true));
		bullets.put("emptyDot", new DotBullet(false));
		bullets.put("1", new ArabicBullet());
		bullets.put("a", new LexicoBullet('a','z'));
		bullets.put("A", new LexicoBullet('A','Z'));
		bullets.put("i", new RomanBullet(false));
		bullets.put("I", new RomanBullet(true));
		return bullets;
	}
}
