/*
 * Group is an Etape with an empty field map that forwards applyChangeWithDefaults and
 * closeCommandes to each of its sub-etapes in index order.
 */
package calnevio.truckaccess.model;

import calnevio.truckaccess.tools.ScenarioDialogActivity;

import java.util.HashMap;

public class Group extends Etape {
    public Group() {
        super(new HashMap<String, String>());
    }

    @Override
    protected void applyChangeWithDefaults(String value, boolean quiet, String codeEvt, String idMotif, ScenarioDialogActivity act) {
        int count = this.countSubEtapes();
        for(int i = 0; i < count; i++) {
            Etape e = this.getSubEtape(i);
            // Sub-etapes receive null instead of the activity passed in.
            e.applyChangeWithDefaults(value, quiet, codeEvt, idMotif, null);
        }
    }

    @Override
    public void closeCommandes() {
        int count = this.countSubEtapes();
        for(int i = 0; i < count; i++) {
            Etape e = this.getSubEtape(i);
            e.closeCommandes();
        }
    }
}
