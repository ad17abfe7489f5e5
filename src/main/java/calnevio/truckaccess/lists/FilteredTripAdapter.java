/*
 * Shows a list of Delivery records in an Android list view and narrows it by a search string. The
 * full list given to the constructor is kept in missions; applyFilter rebuilds filteredMissions
 * from it, and getCount, getItem and getView read only that filtered copy. setSearchText and
 * clearSearch are the calls that trigger a refilter. screenType decides both which address fields
 * are searched and which are shown, and filterMode decides which group of fields is searched. Set
 * screenType and filterMode before a search, because changing either of them does not refilter by
 * itself.
 */
package calnevio.truckaccess.lists;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import calnevio.truckaccess.R;
import calnevio.truckaccess.model.Delivery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FilteredTripAdapter extends ArrayAdapter {
  private Context context;
  /**
   * Source list as handed to the constructor; it is only read here, each time the filtered list is
   * rebuilt.
   */
  private List<Delivery> missions;
  /**
   * Rows actually displayed. It is cleared and refilled by applyFilter, so every position given to
   * getView or getTrip indexes this list, not missions.
   */
  private List<Delivery> filteredMissions;
  private int layoutResId;
  /**
   * Null and the empty string both mean no search, and every mission is shown.
   */
  private String searchText = null;
  /**
   * "CHARGEMENT" makes search and display use the destination (_DEST) fields, and any other value
   * uses the shipper (_EXP) fields. "PLANIFICATION_FLASH" also adds the pallet total and TMS icon
   * views in getView.
   */
  private String screenType = "";
  /**
   * 0 searches order fields, 1 mission fields and 3 client fields; any other value matches
   * nothing.
   */
  private int filterMode = 0;

  public FilteredTripAdapter(Context context, int layoutResourceId, List missions) {
    super(context, layoutResourceId, missions);

    this.layoutResId = layoutResourceId;
    this.context = context;

    this.missions = missions;
    // Starts as a copy of all missions, so the list shows everything before any search is made.
    this.filteredMissions = new ArrayList<Delivery>();
    this.filteredMissions.addAll(this.missions);
  }

  public void setScreenType(String screenType) {
    this.screenType = screenType;
  }

  /**
   * The value is only stored; the filtered list stays as it is until the next setSearchText or
   * clearSearch.
   */
  public void setFilterMode(int mode) {
    filterMode = mode;
    // TODO Reapply current filter if ainy
  }

  public void clearSearch() {
    this.searchText = null;
    this.applyFilter();
  }

  private void applyFilter() {
    String filter;

    this.filteredMissions.clear();

    if ((searchText == null) || (searchText.equals(""))) {
      // No filter. Set all missions
      this.filteredMissions.addAll(this.missions);
    } else {
      // Both the search text and each resolved field are lowercased, so matching is a
      // case-insensitive substring test: "lyon" matches a city "LYON 03".
      filter = searchText.toLowerCase();

      // Records are visited in the order of missions, so the filtered list keeps that order.
      for (Delivery t : this.missions) {
        switch (this.filterMode) {
          case 0:
            // Orders: loading screens search the destination, others the shipper
            if ("CHARGEMENT".equals(screenType)) {
              // A record is added at most once: || stops at the first field that contains the
              // text.
              if (
                t.resolve("ET_REF_COMMANDE").toLowerCase().contains(filter)
                  || t.resolve("ET_MEMO03").toLowerCase().contains(filter)
                  || t.resolve("ET_CP_DEST").toLowerCase().contains(filter)
                  || t.resolve("ET_VILLE_DEST").toLowerCase().contains(filter)
                  || t.resolve("ET_LIB_DEST").toLowerCase().contains(filter)
                  || t.resolve("ET_ADR1_DEST").toLowerCase().contains(filter)
                  || t.resolve("ET_ADR2_DEST").toLowerCase().contains(filter)
                  || t.resolve("ET_ID_VOYAGE").toLowerCase().contains(filter)
                  || t.resolve("ET_VOYAGE_REF01").toLowerCase().contains(filter)
                  || t.resolve("ET_VOYAGE_REF02").toLowerCase().contains(filter)
                  || t.resolve("ET_CHAUFFEUR").toLowerCase().contains(filter)
                  || t.resolve("ET_MOTEUR").toLowerCase().contains(filter)
                  || t.resolve("ET_RESSOURCE").toLowerCase().contains(filter)
                  || t.resolve("CHLIB_QUAI").toLowerCase().contains(filter)) {
                this.filteredMissions.add(t);
              }
            }
            else {
              // Same test as the loading-screen branch, but on the shipper (_EXP) address fields
              // instead of the destination ones.
              if (
                t.resolve("ET_REF_COMMANDE").toLowerCase().contains(filter)
                  || t.resolve("ET_MEMO03").toLowerCase().contains(filter)
                  || t.resolve("ET_CP_EXP").toLowerCase().contains(filter)
                  || t.resolve("ET_VILLE_EXP").toLowerCase().contains(filter)
                  || t.resolve("ET_LIB_EXP").toLowerCase().contains(filter)
                  || t.resolve("ET_ADR1_EXP").toLowerCase().contains(filter)
                  || t.resolve("ET_ADR2_EXP").toLowerCase().contains(filter)
                  || t.resolve("ET_ID_VOYAGE").toLowerCase().contains(filter)
                  || t.resolve("ET_VOYAGE_REF01").toLowerCase().contains(filter)
                  || t.resolve("ET_VOYAGE_REF02").toLowerCase().contains(filter)
                  || t.resolve("ET_CHAUFFEUR").toLowerCase().contains(filter)
                  || t.resolve("ET_MOTEUR").toLowerCase().contains(filter)
                  || t.resolve("ET_RESSOURCE").toLowerCase().contains(filter)
                  || t.resolve("CHLIB_QUAI").toLowerCase().contains(filter)) {
                this.filteredMissions.add(t);
              }
            }
            break;

          case 1:
            // Missions
            if (
              t.resolve("ET_VOYAGE_REF01").toLowerCase().contains(filter)
                || t.resolve("ET_CHAUFFEUR_NOM").toLowerCase().contains(filter)
                || t.resolve("ET_MOTEUR_IMMAT").toLowerCase().contains(filter)
                || t.resolve("ET_REMORQUE_IMMAT").toLowerCase().contains(filter)
                || t.resolve("ET_RESSOURCE_LIB").toLowerCase().contains(filter)
                || t.resolve("ET_ID_VOYAGE").toLowerCase().contains(filter)) {
              this.filteredMissions.add(t);
            }
            break;

          case 3:
            // Clients
            if (
              t.resolve("ET_REF_COMMANDE").toLowerCase().contains(filter)
                || t.resolve("ET_ID_VOYAGE").toLowerCase().contains(filter)
                || t.resolve("ET_VOYAGE_REF01").toLowerCase().contains(filter)
                || t.resolve("ET_VOYAGE_REF02").toLowerCase().contains(filter)
                || t.resolve("ET_CLIENT_FINAL").toLowerCase().contains(filter)
                || t.resolve("ET_CLIENT_FINAL_NOM").toLowerCase().contains(filter)) {
              this.filteredMissions.add(t);
            }
            break;

          // Modes other than 0, 1 and 3 (including 2) add nothing, so a non-empty search then
          // gives an empty list.
          default:
            break;
        }
      }
    }

    // Makes the list view redraw through getCount and getView, which now read the rebuilt filtered
    // list.
    notifyDataSetChanged();
  }

  public void setSearchText(String text) {
    // The same reference, including null against null, means nothing changed, so no refilter is
    // done.
    if (text == this.searchText) {
      return;
    }

    // Equal content also skips the refilter. A null text after a non-null search falls through and
    // shows every mission again.
    if ((text != null) && (text.equals(this.searchText))) {
      return;
    }

    this.searchText = text;
    this.applyFilter();
  }

  @Override
  public int getCount() {
    // Overrides ArrayAdapter's count, which would otherwise follow the full list passed to super.
    return this.filteredMissions.size();
  }

  @Override
  public Object getItem(int index) {
    // Reads from the filtered list so that it stays consistent with getCount.
    return getTrip(index);
  }

  public Delivery getTrip(int index) {
    return this.filteredMissions.get(index);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View row = convertView;
    // Reuses a recycled row when the list view passes one; otherwise it inflates the layout given
    // at construction.
    if (row == null) {
      LayoutInflater inflater = LayoutInflater.from(this.context);
      row = inflater.inflate(this.layoutResId, parent, false);
    }

    Delivery item = getTrip(position);

    if (item != null) {
      // Maps each Delivery key to the view that shows it. The key is what resolve is called with
      // in the fill loop below.
      HashMap<String, View> views = new HashMap<String, View>();

      if ("CHARGEMENT".equals(screenType)) {
        views.put("ET_LIB_DEST", (TextView) row.findViewById(R.id.ET_LIB_DEST));
        views.put("ET_ORDRE", (TextView) row.findViewById(R.id.ET_ORDRE));
        views.put("ET_REF_COMMANDE", (TextView) row.findViewById(R.id.ET_REF_COMMANDE));
        views.put("ET_MEMO03", (TextView) row.findViewById(R.id.ET_MEMO03));
        views.put("ET_CP_DEST", (TextView) row.findViewById(R.id.ET_CP_DEST));
        views.put("ET_VILLE_DEST", (TextView) row.findViewById(R.id.ET_VILLE_DEST));
        views.put("ET_ADR1_DEST", (TextView) row.findViewById(R.id.ET_ADR1_DEST));
        views.put("ET_ADR2_DEST", (TextView) row.findViewById(R.id.ET_ADR2_DEST));
        views.put("ET_DATE", (TextView) row.findViewById(R.id.ET_DATE));
        views.put("CHLIB_HEURE_DEPART_VOYAGE",
          (TextView) row.findViewById(R.id.CHLIB_HEURE_DEPART_VOYAGE));
      } else {
        // Outside loading screens the same destination view ids are filled with shipper values, so
        // one layout serves both screen types.
        views.put("ET_LIB_EXP", (TextView) row.findViewById(R.id.ET_LIB_DEST));
        views.put("ET_ORDRE", (TextView) row.findViewById(R.id.ET_ORDRE));
        views.put("ET_REF_COMMANDE", (TextView) row.findViewById(R.id.ET_REF_COMMANDE));
        views.put("ET_MEMO03", (TextView) row.findViewById(R.id.ET_MEMO03));
        views.put("ET_CP_EXP", (TextView) row.findViewById(R.id.ET_CP_DEST));
        views.put("ET_VILLE_EXP", (TextView) row.findViewById(R.id.ET_VILLE_DEST));
        views.put("ET_ADR1_EXP", (TextView) row.findViewById(R.id.ET_ADR1_DEST));
        views.put("ET_ADR2_EXP", (TextView) row.findViewById(R.id.ET_ADR2_DEST));
        views.put("ET_DATE", (TextView) row.findViewById(R.id.ET_DATE));
        views.put("CHLIB_HEURE_DEPART_VOYAGE",
          (TextView) row.findViewById(R.id.CHLIB_HEURE_DEPART_VOYAGE));
      }

      views.put("ET_DATE_DEB", (TextView) row.findViewById(R.id.ET_DATE_DEB));
      views.put("ET_ID_VOYAGE", (TextView) row.findViewById(R.id.ET_ID_VOYAGE));
      views.put("ET_VOYAGE_REF01", (TextView) row.findViewById(R.id.ET_VOYAGE_REF01));
      views.put("ET_CHAUFFEUR_NOM", (TextView) row.findViewById(R.id.ET_CHAUFFEUR_NOM));
      views.put("ET_MOTEUR_IMMAT", (TextView) row.findViewById(R.id.ET_MOTEUR_IMMAT));
      views.put("ET_REMORQUE_IMMAT", (TextView) row.findViewById(R.id.ET_REMORQUE_IMMAT));
      views.put("ET_CLIENT_FINAL_NOM", (TextView) row.findViewById(R.id.ET_CLIENT_FINAL_NOM));

      views.put("CHLIB_QUAI", (TextView) row.findViewById(R.id.CHLIB_QUAI));
      // The key here is the view id as text. Image views are told apart by getId() in the loop,
      // not by their key.
      views.put("" + R.id.ET_ICON_CONTROLE_TOURNEE,
        (ImageView) row.findViewById(R.id.ET_ICON_CONTROLE_TOURNEE));
      views.put("ET_NB_OT_RESTANT", (TextView) row.findViewById(R.id.ET_NB_OT_RESTANT));

      if (screenType.equals("PLANIFICATION_FLASH")) {
        views.put("TMS", (ImageView) row.findViewById(R.id.ivTms));
        views.put("ET_NB_PAL_TOTAL", (TextView) row.findViewById(R.id.ET_NB_PAL_TOTAL));
      }

      // Fill texts and icons
      for (String key : views.keySet()) {
        // findViewById returns null when the layout lacks an id, and null is neither a TextView
        // nor an ImageView, so such keys are skipped.
        View v = views.get(key);

        if (v instanceof TextView) {
          TextView tv = (TextView) v;
          String value = item.resolve(key);

          if (key.equals("CHLIB_HEURE_DEPART_VOYAGE")) {
            // An eight-character time such as "14:30:00" keeps its first five characters and has
            // the colon replaced, giving "14h30". Values of any other length are shown unchanged.
            if ((value != null) && (value.length() == 8)) {
              value = value.substring(0, 5).replace(":", "h");
            }
          }

          tv.setText(value);
        } else if (v instanceof ImageView) {
          if (v.getId() == R.id.ET_ICON_CONTROLE_TOURNEE) {
            // OK shows the validated icon, TEMP the started icon, and MISSING hides the view. Any
            // other status leaves the view as it was, which matters for recycled rows.
            Delivery.CheckStatus status = item.checkTourStatus();

            if (status.equals(Delivery.CheckStatus.OK)) {
              v.setVisibility(View.VISIBLE);
              ((ImageView) v).setImageResource(R.drawable.valider_bleu);
            } else if (status.equals(Delivery.CheckStatus.MISSING)) {
              v.setVisibility(View.INVISIBLE);
            } else if (status.equals(Delivery.CheckStatus.TEMP)) {
              v.setVisibility(View.VISIBLE);
              ((ImageView) v).setImageResource(R.drawable.planning_14_etat_commence_bleu);
            }
          } else if (v.getId() == R.id.ivTms) {
            String tms = item.resolve("PROVISOIRE");

            // "YES" in PROVISOIRE picks the not-ok check icon; any other value, including null,
            // picks the ok icon.
            if ("YES".equals(tms)) {
              ((ImageView) v).setImageResource(R.drawable.check_bleu_nok);
            } else {
              ((ImageView) v).setImageResource(R.drawable.check_bleu_ok);
            }
          }
        }
      }
    }

    return row;
  }
}
