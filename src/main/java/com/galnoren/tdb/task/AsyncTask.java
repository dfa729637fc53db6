/*
 * Runs doInBackground on a new thread started by execute and stores its string in result. It then
 * posts an empty message so that onPostExecute receives that result on the handler's thread.
 */
package com.galnoren.tdb.task;

import android.os.Handler;
import android.os.Message;

public abstract class AsyncTask extends Thread {
	String result;
	String[] params;
	// Delivers the background result on the thread that created the task
	Handler handler = new Handler(){	
		public void handleMessage(Message msg) {
			onPostExecute(result);
		}
	};
	
	public abstract String doInBackground(String[] params);
	
	@Override
	public void run() {
		isRunning = true;
		result = doInBackground(params);
		handler.sendEmptyMessage(0);
		isRunning = false;
	}
	
	protected void onPostExecute(String result){
		
	}
	
	public void execute(String... params) {
		this.params = params;
		this.start();
	}
	
	/**
	 * Starts true, so isCancelled returns false before run begins; both run and cancel set it to
	 * false.
	 */
	boolean isRunning = true;
	public boolean isCancelled() {
		return !isRunning;
	}
	
	public void cancel() {
		try {
			this.interrupt();
		} catch (Exception e) {	e.printStackTrace(); }
		isRunning = false;
	}
}
