/*
 * Builds an Android Message with what set to msg and arg1 to text_id; the static field only keeps
 * the latest one.
 */
package calnevio.truckaccess.tools;

import android.os.Message;

/**
 * Factory Message.
 */
public class MessageFactory {
	
	private static Message m1;
	 public static Message obtainMessage(int msg, int text_id) {
		 m1 = new Message();
		 m1.arg1 = text_id;
		 m1.what = msg;
		 return m1;
	 }
}
