/*
 * Feeds a drag-and-drop reorderable list of trip steps (Delivery records) through the draglistview
 * DragItemAdapter. getItemViewType picks a layout for each step from its IS_TRACTION flag.
 * createStepHolder inflates that layout and builds the matching holder, whose constructor maps
 * Delivery keys to child views. Both onBindViewHolder overloads go to bindStep, which fills each
 * mapped view from the step and stores the step in the holder, so that a tap can report it to the
 * TripClickListener. getUniqueItemId identifies steps across reorders, deriving the id from
 * ET_ID_WEB.
 */
package calnevio.truckaccess.lists;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import calnevio.truckaccess.R;
import calnevio.truckaccess.model.Delivery;

import java.util.HashMap;
import java.util.List;

public class TripStepAdapter extends com.woxthebox.draglistview.DragItemAdapter {
  private List<Delivery> steps;
  /**
   * Holds the same list object as steps; every position lookup in this class goes through it.
   */
  private List<Delivery> visibleSteps;
  private int layoutResId;
  private Context context;
  private TripCallback headerCallback;
  private String mode = "null";
  private String filterText = "";
  private TripClickListener clickListener;

  @Override
  public android.support.v7.widget.RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createStepHolder(parent, viewType);
  }

  @Override
  public void onBindViewHolder(android.support.v7.widget.RecyclerView.ViewHolder holder, int position) {
    // Both the RecyclerView signature and the DragItemAdapter signature delegate to bindStep, so
    // binding is the same whichever one the framework calls.
    bindStep((BaseStepViewHolder) holder, position);
  }

  @Override
  public void onBindViewHolder(com.woxthebox.draglistview.DragItemAdapter.ViewHolder holder, int position) {
    bindStep((BaseStepViewHolder) holder, position);
  }

  public TripStepAdapter(Context context, int layoutId, List<Delivery> etapes) {
    this.layoutResId = layoutId;
    this.context = context;

    this.steps = etapes;
    this.visibleSteps = etapes;

    // Stable ids let the drag list follow an item while it moves; the ids come from
    // getUniqueItemId.
    setHasStableIds(true);
    // Hands the list to DragItemAdapter, which then holds it as its items.
    setItemList(etapes);
  }

  public void setCallback(TripCallback cb) {
    this.headerCallback = cb;
  }

  public void setClickListener(TripClickListener cb) {
    this.clickListener = cb;
  }

  public int getStepCount() {
    return this.visibleSteps.size();
  }

  public Delivery getStep(int pos) {
    return this.visibleSteps.get(pos);
  }

  @Override
  public long getUniqueItemId(int pos) {
    Delivery t = this.getStep(pos);

    String id = t.resolve("ET_ID_WEB");
    // The hash of the id string is the fallback. "1234" gives 1234, while "A12" keeps
    // "A12".hashCode().
    long idx = id.hashCode();

    // Use the numeric id when ET_ID_WEB is an integer
    try {
      // parseInt throws for non-integer text and for values outside int range; the catch then
      // keeps the hash.
      idx = Integer.parseInt(id);
    } catch (Exception ex) {
      // Not an integer
    }

    return idx;
  }


  public void bindStep(final BaseStepViewHolder holder, int position) {
    // Runs DragItemAdapter's own binding before the step's fields are filled in.
    super.onBindViewHolder(holder, position);

    Delivery item = getStep(position);
    // Stored so that onItemClicked can report the step without looking up a position.
    holder.step = item;
    // Numbers steps in reverse: with 5 steps, position 0 shows "5" and position 4 shows "1". The
    // value is written into the Delivery before the loop, so resolve("ET_NUMERO") below reads it.
    // It is recomputed on every bind.
    item.put("ET_NUMERO", "" + (getStepCount() - position));

    Integer color = context.getResources().getColor(R.color.primary);

    HashMap<String, View> views = holder.views;
    for (String key : views.keySet()) {
      View v = views.get(key);

      if (v instanceof TextView) {
        TextView tv = (TextView) v;

        if (key.equals("ET_NUM_COMMANDE")) {
          // A merged step shows its count, such as "3 ordres", instead of an order number, and a
          // blank client name.
          if (item.hasMerged()) {
            tv.setText(item.getMergedCount() + " ordres");
          } else {
            tv.setText(item.resolve(key));
          }
        } else if (key.equals("ET_CLIENT_FINAL_NOM")) {
          if (item.hasMerged()) {
            tv.setText("");
          } else {
            tv.setText(item.resolve(key));
          }
        } else {
          tv.setText(item.resolve(key));
        }
      } else if (v instanceof ImageView) {
        if (key.equals("QUAI_EVT")) {
          // QUAI_CCF QUAI_CRS QUAI_NC QUAI_DCF QUAI_DRS QUAI_ND
          v.setVisibility(View.VISIBLE);
          String quai = item.getQuai();

          // Codes are matched in pairs, and each pair shares an icon. Any code outside the six
          // listed hides the icon.
          if (quai.equals("QUAI_CCF") || quai.equals("QUAI_DCF")) {
            ((ImageView) v).setImageResource(R.drawable.valider_blanc);
          } else if (quai.equals("QUAI_CRS") || quai.equals("QUAI_DRS")) {
            ((ImageView) v).setImageResource(R.drawable.panneau_attention_blanc);
          } else if (quai.equals("QUAI_NC") || quai.equals("QUAI_ND")) {
            ((ImageView) v).setImageResource(R.drawable.signature_supprimer);
          } else {
            v.setVisibility(View.INVISIBLE);
          }
        } else if (key.equals("ICON_MARCHANDISE")) {
          // FRAIS SURGELE COLIS CHAUD DIVERS VIANDE
          String marchandise = item.resolve(key);
          // Each known goods type has its own icon, and an unknown value hides the view.
          v.setVisibility(View.VISIBLE);

          if (marchandise.equals("FRAIS")) {
            ((ImageView) v).setImageResource(R.drawable.frais_bleu);
          } else if (marchandise.equals("SURGELE")) {
            ((ImageView) v).setImageResource(R.drawable.surgele_bleu);
          } else if (marchandise.equals("COLIS")) {
            ((ImageView) v).setImageResource(R.drawable.icon_marchandise);
          } else if (marchandise.equals("CHAUD")) {
            ((ImageView) v).setImageResource(R.drawable.icon_chaud);
          } else if (marchandise.equals("DIVERS")) {
            ((ImageView) v).setImageResource(R.drawable.icon_divers);
          } else if (marchandise.equals("VIANDE")) {
            ((ImageView) v).setImageResource(R.drawable.icon_viande);
          } else {
            v.setVisibility(View.INVISIBLE);
          }
        } else if (key.equals("IMG_CHARGEMENT_DECHARGEMENT")) {
          // ET_TYPE = C D
          String type = item.resolve("ET_TYPE");
          // ET_SOUS_TYPE: T, Q, D, P or R
          String sous_type = item.resolve("ET_SOUS_TYPE");
          ImageView icon = (ImageView) v;

          // The sub-type picks the icon family. Within it, type "C" picks the green loading
          // variant and any other type the red unloading one; "D" and "P" share the same icons.
          // Any other sub-type sets no image, so a recycled holder keeps the image of its previous
          // step.
          if ("T".equals(sous_type) || "".equals(sous_type)) {
            if ("C".equals(type)) {
              icon.setImageResource(R.drawable.planning_8_chargement_vert);
            } else {
              icon.setImageResource(R.drawable.planning_9_livraison_rouge);
            }
          } else if ("Q".equals(sous_type)) {
            if ("C".equals(type)) {
              icon.setImageResource(R.drawable.quai_chargement_vert);
            } else {
              icon.setImageResource(R.drawable.quai_dechargement_rouge);
            }
          } else if ("D".equals(sous_type)) {
            if ("C".equals(type)) {
              icon.setImageResource(R.drawable.remorque_raccroche_vert);
            } else {
              icon.setImageResource(R.drawable.remorque_decroche_rouge);
            }
          } else if ("P".equals(sous_type)) {
            if ("C".equals(type)) {
              icon.setImageResource(R.drawable.remorque_raccroche_vert);
            } else {
              icon.setImageResource(R.drawable.remorque_decroche_rouge);
            }
          } else if ("R".equals(sous_type)) {
            if ("C".equals(type)) {
              icon.setImageResource(R.drawable.relai_raccroche_vert);
            } else {
              icon.setImageResource(R.drawable.relai_decroche_rouge);
            }
          }
        }
      }
    }

  }

  @Override
  public int getItemViewType(int position) {
    Delivery etape = this.getStep(position);

    String is_traction = etape.resolve("IS_TRACTION");
    // Only "YES" selects the traction layout; every other value gets the standard step layout.
    if (is_traction.equals("YES")) {
      return R.layout.item_trajet_traction;
    }
    else {
      return R.layout.item_trajet_etape;
    }
  }

  public BaseStepViewHolder createStepHolder(ViewGroup parent, int viewType) {
    BaseStepViewHolder ev;
    View row;

    // The view type is the layout resource id
    row = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);

    // The view type is matched back to its layout, and an unknown type falls back to the standard
    // step holder.
    switch(viewType){
      case R.layout.item_trajet_etape:
        ev = new StepViewHolder(row);
        break;

      case R.layout.item_trajet_traction:
        ev = new TractionViewHolder(row);
        break;

      default:
        ev = new StepViewHolder(row);
        break;
    }

    return ev;
  }


  public interface TripClickListener {
    void onStepClick(Delivery etape);
  }

  /**
   * Keeps the key-to-view map and the step last bound to it; each subclass fills the map for its
   * own layout.
   */
  class BaseStepViewHolder extends com.woxthebox.draglistview.DragItemAdapter.ViewHolder {
    public HashMap<String, View> views;
    public Delivery step;

    BaseStepViewHolder(View itemView) {
      // R.id.itLayout is passed to DragItemAdapter.ViewHolder as the drag handle view id.
      super(itemView, R.id.itLayout, true);

      views = new HashMap<String, View>();
    }
  }

  class StepViewHolder extends BaseStepViewHolder {
    StepViewHolder(View itemView) {
      super(itemView);

      views.put("ET_ORDRE", (TextView) itemView.findViewById(R.id.ET_ORDRE));
      views.put("ET_NUM_COMMANDE", (TextView) itemView.findViewById(R.id.ET_NUM_COMMANDE));
      views.put("ET_CLIENT_FINAL_NOM",
        (TextView) itemView.findViewById(R.id.ET_CLIENT_FINAL_NOM));
      views.put("ET_MEMO03", (TextView) itemView.findViewById(R.id.ET_MEMO03));
      views.put("ET_DATE", (TextView) itemView.findViewById(R.id.ET_DATE));
      views.put("ET_LIB", (TextView) itemView.findViewById(R.id.ET_LIB));
      views.put("ET_CP", (TextView) itemView.findViewById(R.id.ET_CP));
      views.put("ET_VILLE", (TextView) itemView.findViewById(R.id.ET_VILLE));
      views.put("MARCH_PAL", (TextView) itemView.findViewById(R.id.MARCH_PAL));
      views.put("MARCH_COLIS", (TextView) itemView.findViewById(R.id.MARCH_COLIS));
      views.put("MARCH_MPL", (TextView) itemView.findViewById(R.id.MARCH_MPL));
      views.put("QUAI_EVT", (ImageView) itemView.findViewById(R.id.ET_ICON_QUAI_EVT));
      views.put("ICON_MARCHANDISE", (ImageView) itemView.findViewById(R.id.ET_ICON_MARCHANDISE));
      views.put("ICON_FILS", (ImageView) itemView.findViewById(R.id.ET_ICON_FILS));
      views.put("ET_NB_COLIS", (TextView) itemView.findViewById(R.id.ET_NB_COLIS));
      views.put("ET_NUMERO", (TextView) itemView.findViewById(R.id.ET_NUMERO));
      views.put("IMG_CHARGEMENT_DECHARGEMENT", (ImageView) itemView.findViewById(R.id.IMG_CHARGEMENT_DECHARGEMENT));

      // The tag is the holder itself, so onItemClicked can recover it from the clicked view.
      itemView.setTag(this);
    }

    @Override
    public void onItemClicked(View view) {
      try {
        // Relies on the tag set in the constructor. A ClassCastException or NullPointerException
        // here is printed and the click is dropped.
        StepViewHolder hold = (StepViewHolder) view.getTag();

        if (clickListener != null) {
          clickListener.onStepClick(hold.step);
        }
      } catch(Exception ex) {
        ex.printStackTrace();
      }
    }

    @Override
    public boolean onItemLongClicked(View view) {
      // Returning true consumes the long click.
      return true;
    }
  }

  class TractionViewHolder extends BaseStepViewHolder {
    TractionViewHolder(View itemView) {
      super(itemView);

      views.put("ET_ORDRE", (TextView) itemView.findViewById(R.id.ET_ORDRE));
      views.put("ET_NUM_COMMANDE", (TextView) itemView.findViewById(R.id.ET_NUM_COMMANDE));
      views.put("ET_CLIENT_FINAL_NOM",
        (TextView) itemView.findViewById(R.id.ET_CLIENT_FINAL_NOM));
      views.put("ET_MEMO03", (TextView) itemView.findViewById(R.id.ET_MEMO03));
      views.put("ET_DATE", (TextView) itemView.findViewById(R.id.ET_DATE));
      // Traction rows show postcode and city for both shipper and destination, instead of the
      // single label, postcode and city of a standard step.
      views.put("ET_CP_EXP", (TextView) itemView.findViewById(R.id.ET_CP_EXP));
      views.put("ET_VILLE_EXP", (TextView) itemView.findViewById(R.id.ET_VILLE_EXP));
      views.put("ET_CP_DEST", (TextView) itemView.findViewById(R.id.ET_CP_DEST));
      views.put("ET_VILLE_DEST", (TextView) itemView.findViewById(R.id.ET_VILLE_DEST));

      views.put("MARCH_PAL", (TextView) itemView.findViewById(R.id.MARCH_PAL));
      views.put("MARCH_COLIS", (TextView) itemView.findViewById(R.id.MARCH_COLIS));
      views.put("MARCH_MPL", (TextView) itemView.findViewById(R.id.MARCH_MPL));
      views.put("QUAI_EVT", (ImageView) itemView.findViewById(R.id.ET_ICON_QUAI_EVT));
      views.put("ICON_MARCHANDISE", (ImageView) itemView.findViewById(R.id.ET_ICON_MARCHANDISE));
      views.put("ICON_FILS", (ImageView) itemView.findViewById(R.id.ET_ICON_FILS));
      views.put("ET_NB_COLIS", (TextView) itemView.findViewById(R.id.ET_NB_COLIS));
      views.put("ET_NUMERO", (TextView) itemView.findViewById(R.id.ET_NUMERO));
      views.put("IMG_CHARGEMENT_DECHARGEMENT", (ImageView) itemView.findViewById(R.id.IMG_CHARGEMENT_DECHARGEMENT));

      itemView.setTag(this);
    }

    @Override
    public void onItemClicked(View view) {
      try {
        TractionViewHolder hold = (TractionViewHolder) view.getTag();

        if (clickListener != null) {
          clickListener.onStepClick(hold.step);
        }
      } catch(Exception ex) {
        ex.printStackTrace();
      }
    }

    @Override
    public boolean onItemLongClicked(View view) {
      return true;
    }
  }

  public interface TripCallback {
  }
}
