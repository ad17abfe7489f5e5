/*
 * Lets code reach an étape screen's record, goods list and activity; EtapeActivity implements it
 * and returns its adapter.
 */
package calnevio.truckaccess.activities;

import android.app.Activity;
import android.os.Handler;

import calnevio.truckaccess.lists.GoodsAdapter;
import calnevio.truckaccess.model.StringResolver;

public interface EtapeHost {
  public void setHandler(Handler handler);
  public GoodsAdapter getEtapeList();
  /**
   * EtapeActivity returns getCurrentEtape here, which is null unless a subclass overrides it.
   */
  public StringResolver getCurrentRecord();
  public Activity getActivity();
}
