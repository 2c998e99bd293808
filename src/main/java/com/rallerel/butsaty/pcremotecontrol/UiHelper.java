package com.rallerel.butsaty.pcremotecontrol;

public class UiHelper {
	public interface Task{
		public void execute();
	}
	/**
	 * The task runs on the UI thread, at once if already there, otherwise queued.
	 */
	public static void runOnUiThreadThen(final MainActivity activity, final Task task) {
		activity.runOnUiThread(new Runnable(){
			@Override public void run() {
				task.execute();
			}
		});
	} 
	/**
	 * Starts a new thread on every call; an exception is printed and then rethrown, which ends
	 * that thread.
	 */
	public static void runInBackground(final Task task){
        Thread backgroundThread = new Thread(new Runnable(){@Override public void run() {
            try {
                task.execute();
            } catch (Exception ex){
                ex.printStackTrace();
                throw ex;
            }
        }});
        backgroundThread.start();
    } 
}
