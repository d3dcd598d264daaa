// Stand-in of the host server's Worker pool: each job gets a daemon thread of its own.
package com.crushftp.client;

public class Worker {
	public static void startWorker(Runnable r){
		startWorker(r, "Worker");
	}

	public static void startWorker(Runnable r, String name){
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}
}
