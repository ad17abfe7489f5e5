/*
 * Background poller that wakes every five seconds while running and while the Planning activity is
 * still referenced. It compares two stored update counters and, when the service counter is ahead
 * of the planning one, posts a timed series of progress messages to the handler. It stops when
 * stopSync is called or the activity has been collected.
 */
package calnevio.truckaccess;

import android.os.Handler;

import calnevio.truckaccess.activities.Planning;
import calnevio.truckaccess.tools.PreferenceStore;
import calnevio.truckaccess.tools.MessageFactory;

import java.lang.ref.WeakReference;

public class SyncThread extends Thread {

	private Handler handler;
	private volatile boolean isRunning = false;
	private WeakReference<Planning> mActivity;
	public SyncThread(Handler handler, WeakReference<Planning>  weakReference){
		this.handler=handler;
		this.mActivity=weakReference;
	}

	public void run(){
		this.isRunning=true;
		String sLastPlanningMaj="";
		String sLastServiceMaj="";
		int iLastPlanningMaj=0;
		int iLastServiceMaj=0;
		int progress=0;
		while(isRunning){
			if (mActivity.get()!=null && isRunning){
				try{
					if (!"YES".equals(PreferenceStore.getSetting(null,PreferenceStore.STRING, "SLOW_REMPLIR"))){
						sLastServiceMaj=PreferenceStore.getSetting(null,PreferenceStore.INT, "LAST_SERVICE_MAJ");
						sLastPlanningMaj=PreferenceStore.getSetting(null,PreferenceStore.INT, "LAST_PLANNING_MAJ");
						// Empty settings count as 0; a non-numeric value throws, and the outer
						// catch skips this cycle.
						iLastServiceMaj=!"".equalsIgnoreCase(sLastServiceMaj) ? Integer.valueOf(sLastServiceMaj) : 0;
						iLastPlanningMaj=!"".equalsIgnoreCase(sLastPlanningMaj) ? Integer.valueOf(sLastPlanningMaj) : 0;
						if ( iLastServiceMaj > 0 && iLastPlanningMaj< iLastServiceMaj ) {
							try{
								progress=0;
								this.handler.sendMessage(MessageFactory.obtainMessage(12,progress));
								// Sends progress 10, 30, 50, 70 and 90, one every 200 ms.
								for (progress=10; progress<100; progress+=20){
									this.handler.sendMessage(MessageFactory.obtainMessage(13,progress));
									Thread.sleep(200);
								}
								this.handler.sendMessage(MessageFactory.obtainMessage(15,0));
								this.handler.sendMessage(MessageFactory.obtainMessage(14,0));
							}catch(InterruptedException e){
							}
						}
					}
				}catch(Exception e){
				}
			}else{
				// Interrupting itself makes the sleep below throw at once, so the loop rechecks
				// isRunning and exits without the five-second wait.
				this.interrupt();
				this.stopSync();
			}
			if (!isRunning){
				this.interrupt();
			}
			try{
				Thread.sleep(5000);
			}catch(Exception e){
			}
		}
	}

	public void stopSync(){
		this.isRunning=false;
	}

}
