/*
 * A process-wide event bus. Observers register for an integer id through the synchronized add and
 * remove methods, and postNotificationName delivers on the main thread to every observer of that
 * id.
 */
package com.dalvozo.app;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * In-app event bus: observers register for an id, and each post reaches them on the main thread.
 */
public class NotificationCenter {

	public interface NotificationCenterDelegate {
		void didReceivedNotification(int id, Object... args);
	}

	private static final NotificationCenter instance = new NotificationCenter();

	private final HashMap<Integer, ArrayList<Object>> observers = new HashMap<Integer, ArrayList<Object>>();

	public static NotificationCenter getInstance() {
		return instance;
	}

	public synchronized void addObserver(Object observer, int id) {
		ArrayList<Object> list = observers.get(id);
		if (list == null) {
			list = new ArrayList<Object>();
			observers.put(id, list);
		}
		// Adding the same observer twice for one id keeps a single entry.
		if (!list.contains(observer))
			list.add(observer);
	}

	public synchronized void removeObserver(Object observer, int id) {
		ArrayList<Object> list = observers.get(id);
		if (list != null)
			list.remove(observer);
	}

	public void postNotificationName(final int id, final Object... args) {
		// When called on the main thread the delivery runs at once; from any other thread it is
		// queued.
		AndroidUtility.RunOnUIThread(new Runnable() {
			public void run() {
				ArrayList<Object> list;
				synchronized (NotificationCenter.this) {
					list = observers.get(id);
					// Delivery loops over a copy taken under the lock, so a callback can add or
					// remove observers without disturbing the loop.
					list = list == null ? new ArrayList<Object>() : new ArrayList<Object>(list);
				}
				for (Object observer : list)
					((NotificationCenterDelegate) observer).didReceivedNotification(id, args);
			}
		});
	}
}
