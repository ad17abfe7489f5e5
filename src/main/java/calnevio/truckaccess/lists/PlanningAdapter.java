/*
 * Turns a list of Etape missions into planning rows for an Android list, each row built at run
 * time from a model template file chosen per mission and parsed by LayoutInflater2.
 * getItemViewType picks the template and whether a relative-date header comes first; getView
 * inflates or recycles the row; bindMissionRow and bindDateHeader fill it. Header labels come from
 * ET_DATE measured against today's midnight, and the per-group mission counts are rebuilt only in
 * notifyDataSetChanged, so that call must run before headers show a count. Button visibility also
 * depends on the hide flags set through the setters and on global start/end conditions read from
 * AppConfig once, in the constructor.
 */
package calnevio.truckaccess.lists;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.LayerDrawable;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import calnevio.truckaccess.BadgeView;
import calnevio.truckaccess.R;
import calnevio.truckaccess.database.LocalDbManager;
import calnevio.truckaccess.model.Etape;
import calnevio.truckaccess.tools.AppConfig;
import calnevio.truckaccess.tools.FilterEvaluator;
import calnevio.truckaccess.tools.LayoutInflater2;
import calnevio.truckaccess.tools.ModelManager;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Adapter de liste pour le planning
 * 
 * */
public class PlanningAdapter extends BaseAdapter{
	/**
	 * Day length used to turn millisecond differences into whole days; it ignores daylight-saving
	 * shifts.
	 */
	private static final long ONE_DAY_MS = 24 * 60 * 60 * 1000;
	LayoutInflater inflater;
	// Liste nombre missions par date
	private HashMap<Long, Integer> dateCounts = new HashMap<Long, Integer>();
	// liste fixe des models
	private ArrayList<String> templateNames = new ArrayList<String>();
	/**
	 * Supplies the selection-mode state, the per-position action permission and each mark used
	 * while binding rows.
	 */
	private PlanningView planningView;
	private Context context;
	private SimpleDateFormat dateFormat;
	private boolean conditionalHide = false;
	private boolean forceHide = false;
	/**
	 * Local midnight of the day the adapter was built; all relative-date labels and group keys are
	 * measured from it and never refreshed.
	 */
	private long todayMillis = 0;
	private MissionActionListener listener = null;
	/**
	 * Empty unless configured; only "true" (always hide) and "condition" (evaluate the filters)
	 * change anything, so any other value leaves the planning button alone.
	 */
	String  startConditionalMode = "";
	String  endConditionalMode = "";
	/**
	 * Filter definitions passed to FilterEvaluator; an empty object is kept when the config has
	 * none.
	 */
	JSONObject startConditions = new JSONObject();
	JSONObject endConditions = new JSONObject();

	// Liste des missions
	List<Etape> missions;
	@Override
	public Object getItem(int position) {
		return getMission(position);
	}
	/**
	 * Receives the mission behind a tapped planning or assignment button; the position reaches the
	 * click handlers through the clicked view's Integer tag.
	 */
	public interface MissionActionListener{
		public void onPlanningClick(Etape s); 
		public void onAffecteClick(Etape s);
	}
	/**
	 * Keeps the caller's list itself, so changes to it appear after notifyDataSetChanged; the date
	 * counts stay empty until that first call.
	 */
	public PlanningAdapter(Context ctx,PlanningView view,List<Etape> items){
		context = ctx;
		planningView = view;
		inflater = LayoutInflater.from(ctx);
		missions  = items;
		dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE);
		Date today = new Date();
		// Rebuilds the date from year, month and day alone, dropping the time so todayMillis is
		// local midnight.
		Date todayDate = new Date(today.getYear(), today.getMonth(), today.getDate());
		todayMillis = todayDate.getTime();
		AppConfig config = AppConfig.getInstance();
		JSONObject globalStartCond = config.getObject("planning.massification.hideGlobalStartConditional",new JSONObject());
		JSONObject globalEndCond = config.getObject("planning.massification.hideGlobalEndConditional",new JSONObject());
		// Each key is read in its own try so a malformed mode does not prevent the conditions, or
		// the other bound, from loading.
		try{
			if(globalStartCond.has("mode"))
				startConditionalMode = globalStartCond.getString("mode");
		}catch(JSONException e){e.printStackTrace();}
		try{
			if(globalEndCond.has("mode"))
				endConditionalMode = globalEndCond.getString("mode");
		}catch(JSONException e){e.printStackTrace();}
		try{
			if(globalStartCond.has("conditions"))
				startConditions = globalStartCond.getJSONObject("conditions");
		}catch(JSONException e){e.printStackTrace();}
		try{
			if(globalEndCond.has("conditions"))
				endConditions = globalEndCond.getJSONObject("conditions");
		}catch(JSONException e){e.printStackTrace();}
	}
	public void setConditionalHide(boolean hide){
		conditionalHide = hide;
	}
	public void setForceHide(boolean hide){
		forceHide = hide;
	}
	public void setListener(MissionActionListener list){
		listener = list;
	}

	/**
	 * Fills dateCounts keyed by dayKey, so every mission in a wide group (next week, later,
	 * before) is counted under the single key of that group.
	 */
	private void countMissionsPerDate() {
		dateCounts.clear(); // Réinitialiser les comptages

		for (Etape mission : missions) {
			try {
				// A date that fails to parse skips this mission; it is neither counted nor stops
				// the loop.
				Date date = dateFormat.parse(mission.resolve("ET_DATE"));
				long relativeDate = dayKey(date.getTime());
				// Only missions with state below 3 and not marked SUPPR by the web side are
				// counted; the others still appear in the list.
				if (mission.getState() < 3 && !mission.resolve("ET_ETAT_FROM_WEB").equals("SUPPR")) {
					if (dateCounts.containsKey(relativeDate)) {
						int count = dateCounts.get(relativeDate);
						dateCounts.put(relativeDate, ++count);
					} else {
						dateCounts.put(relativeDate, 1);
					}
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns e.g. "1 mission" or "3 missions" for the row's group, or an empty string when the
	 * group has no counted mission or the date does not parse.
	 */
	private String buildMissionCountText(Etape etape) {
		String missionCount = "";
		try {
			Date date = dateFormat.parse(etape.resolve("ET_DATE"));
			long relativeDate = dayKey(date.getTime());
			if (dateCounts.containsKey(relativeDate) && dateCounts.get(relativeDate) > 0) {
				int count = dateCounts.get(relativeDate);
				missionCount =count +
						((count > 1) ? " missions" : " mission");
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return missionCount;
	}

	/**
	 * Formats the header label; for the "in x days" and "x days ago" strings the day count is
	 * inserted, e.g. a mission 3 days ahead gives diff/ONE_DAY_MS = 3.
	 */
	private String relativeDateText(long dateMs) {
		Resources res = context.getResources();
		long diff = dateMs - todayMillis;
		int relativeDate = relativeDateResId(diff);
		switch (relativeDate) {
			case R.string.etape_relative_date_dans_x_jours:
				return res.getString(R.string.etape_relative_date_dans_x_jours, diff / ONE_DAY_MS);
			case R.string.etape_relative_date_il_y_a_x_jours:
				return res.getString(R.string.etape_relative_date_il_y_a_x_jours, -diff / ONE_DAY_MS);
			default:
				return res.getString(relativeDate);
		}
	}
	
	/**
	 * Retourne la clé de groupement pour cette date.
	 * On renvoie soit une date d'aujourd'hui, d'hier, de demain, d'il y a x jours, d'après-demain etc
	 * @param dateMs
	 * @return un nombre qui représente le groupe 
	 */
	private long dayKey(long dateMs){
		long diff = dateMs - todayMillis;
		int relativeDate = relativeDateResId(diff);
		// Keys for the per-day groups append a sign digit and the day count to the resource id,
		// e.g. 3 days ahead gives id+"0"+"3" and 3 days ago id+"1"+"3", so each day stays a
		// separate group while the other labels use the bare id.
		String strKey = String.valueOf(relativeDate);
		switch (relativeDate) {
			case R.string.etape_relative_date_dans_x_jours:
				strKey += "0";
				strKey += String.valueOf(diff / ONE_DAY_MS);
				return Long.parseLong(strKey);
			case R.string.etape_relative_date_il_y_a_x_jours:
				strKey += "1";
				strKey += String.valueOf(-diff / ONE_DAY_MS);
				return Long.parseLong(strKey);
			default:
				break;
		}
		return relativeDate;
	}

	/**
	 * Ranges ahead: [0,1) day today, [1,2) tomorrow, [2,7) in x days, [7,14) next week, then
	 * later; behind: under 2 days yesterday, [2,5) x days ago, then before.
	 */
	private int relativeDateResId(long diff) {
		if (diff >= 0) {
			// Journée actuelle
			if (diff < ONE_DAY_MS) {
				return R.string.etape_relative_date_aujourdhui;
			}
			// Lendemain
			if (diff < 2 * ONE_DAY_MS) {
				return R.string.etape_relative_date_demain;
			}
			// Si on est ici c'est qu'on est en jours suivants
			// On commence par vérifier si ce n'est pas la semaine prochaine
			if (diff < 7 * ONE_DAY_MS) {
				return R.string.etape_relative_date_dans_x_jours;
			}

			if (diff < 2 * 7 * ONE_DAY_MS) {
				// Semaine prochaine
				return R.string.etape_relative_date_la_semaine_prochaine;
			}

			// Plus tard
			return R.string.etape_relative_date_plus_tard;

		} else {
			// Dans le passé
			// Veille
			if (-diff < ONE_DAY_MS) {
				// Only a negative difference shorter than one day ends here, such as a time later
				// on the previous day.
				return R.string.etape_relative_date_hier;
			}
			// Plus d'un jour
			if (-diff < 5 * ONE_DAY_MS) {
				// Vérifier que ce n'est pas "hier"
				if (((-diff) / ONE_DAY_MS) == 1) {
					// A midnight date exactly one day back gives -diff/ONE_DAY_MS = 1, so it is
					// labelled yesterday rather than "1 day ago".
					return R.string.etape_relative_date_hier;
				}
				return R.string.etape_relative_date_il_y_a_x_jours;
			}

			// Five or more days back all share the "before" label and therefore one header when
			// adjacent.
			return R.string.etape_relative_date_avant;
		}
	}

	/**
	 * Détermine si cette date nécessite un header
	 * @param position
	 * @return
	 */
	public boolean needsDateHeader(int position) {
		// The label is stored in relativeDateLabel and reused once set. A header appears whenever the
		// label differs from the previous row's, so missions with the same label share one header
		// only when they are next to each other.
		Etape mission = getMission(position);

		// Premier cas: c'est la première mission de la liste
		if(position == 0){
			// The first row always gets a header, so only its own label needs computing.
			if(mission.relativeDateLabel == null)
				try {
					mission.relativeDateLabel=relativeDateText(dateFormat.parse(mission.resolve("ET_DATE")).getTime());
				} catch (ParseException e) {
					e.printStackTrace();
					// An unparseable date gets the error string as label, so adjacent rows with
					// bad dates share one header.
					mission.relativeDateLabel=context.getString(R.string.erreur_de_date);
				}
			return true;
		}
		// Récupérer l'item précédant dans la liste des missions
		Etape prevMission = missions.get(position - 1);
		if(mission.relativeDateLabel == null)
			try {
				mission.relativeDateLabel=relativeDateText(dateFormat.parse(mission.resolve("ET_DATE")).getTime());
			} catch (ParseException e) {
				e.printStackTrace();
				mission.relativeDateLabel=context.getString(R.string.erreur_de_date);
			}
		if(prevMission.relativeDateLabel == null)
			try {
				prevMission.relativeDateLabel=relativeDateText(dateFormat.parse(prevMission.resolve("ET_DATE")).getTime());
			} catch (ParseException e) {
				e.printStackTrace();
				prevMission.relativeDateLabel=context.getString(R.string.erreur_de_date);
			}
		// Dans ce cas si la date de la mission précédente est différente de celle actuelle, on rajoute un header
		if(!mission.relativeDateLabel.equals(prevMission.relativeDateLabel)){
			// Comparing the cached label strings, not the dates, decides the header; two different
			// days that format to the same text are merged.
			return true;
		}else{
			return false;
		}
	}
	
	@Override
	public int getCount() {
		return missions.size();
	}

	@Override
	public int getViewTypeCount() {
		// View types are template index plus 0 or 100, so this encoding needs fewer than 100
		// distinct templates to keep types below 200 and apart.
		return 200;
	}
	private SparseIntArray viewTypeCache = new SparseIntArray();

	@Override
	public int getItemViewType(int position) {
		// Positions are cached because the type also fixes whether a header is drawn and which
		// template a recycled row holds.
		if(viewTypeCache.indexOfKey(position) > 0){
			return viewTypeCache.get(position);
		}
		Etape mission = getMission(position);
		// Template choice is delegated per mission; the returned name is the key into
		// templateNames.
		String modelName = ModelManager.findModelFile(context, ModelManager.ModelType.Planning, mission);

		int resKey;
		// templateNames is never cleared, so a template keeps its index for the adapter's lifetime
		// and recycled rows of the same type share a template.
		if(templateNames.contains(modelName)){
			resKey = templateNames.indexOf(modelName);
		}else{
			resKey = templateNames.size();
			templateNames.add(modelName);
		}
		// +100 pour les lignes précédées d'un header de date
		if(needsDateHeader(position))
			resKey += 100;
		else
			resKey += 0;
		// Because the header flag depends on the previous row, cached types are only valid until
		// the list changes.
		viewTypeCache.put(position,resKey);
		return resKey;
	}

	@Override
	public void notifyDataSetChanged(){
		super.notifyDataSetChanged();
		// réinitialise l'affichage des headers
		viewTypeCache = new SparseIntArray();
		// Counts are rebuilt after the view-type cache is dropped, on every data change, so header
		// counts follow the current list.
		countMissionsPerDate();
	}
	
	public Etape getMission(int position){
		return missions.get(position);
	}
	
	/**
	 * Does nothing when no listener is set; otherwise maps the view's Integer tag back to a
	 * mission.
	 */
	private View.OnClickListener planningClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(listener != null){
				
				int position = (Integer) v.getTag();
				Etape mission = getMission(position);
				listener.onPlanningClick(mission);
			}
		}
	};
	private View.OnClickListener affecteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(listener != null){
				
				int position = (Integer) v.getTag();
				Etape mission = getMission(position);
				listener.onAffecteClick(mission);
			}
		}
	};
	

	/**
	 * Expects the row built with a header, containing the item_date views; the label is the one
	 * cached by needsDateHeader.
	 */
	private void bindDateHeader(int position,View view){

			TextView date = (TextView)view.findViewById(R.id.TextViewDate);
			TextView posMission = (TextView)view.findViewById(R.id.TextViewMission);
			Etape itemPlanning = getMission(position);
			date.setText(itemPlanning.relativeDateLabel);
				posMission.setText(buildMissionCountText(itemPlanning));

	}
	/**
	 * Binding runs on recycled rows as well, so each branch sets every property it touches in both
	 * directions to clear values left by a previous mission.
	 */
	private void bindMissionRow(int position,View view,LayoutInflater2 templateInflater){
		Etape mission = getMission(position);
		int etat = mission.getState();
		// In selection mode unmarked rows are dimmed to 0.4; otherwise state 4 rows show at 0.7
		// and all others fully opaque.
		if (planningView.isSelectionMode() && !mission.isMarked()) {
			view.setAlpha(0.4f);
		} else {
			if (etat == 4) {
				view.setAlpha(0.7f);
			} else {
				view.setAlpha(1);
			}
		}
		// The checkbox is added only once per row view and found again by its tag; outside
		// selection mode it is removed.
		if(planningView.isSelectionMode()){
			String selectTag = "selectTag";
			CheckBox select = (CheckBox) view.findViewWithTag(selectTag);
			if (select == null) {
				// si non présent, on l'ajoute avec le code java
				select = new CheckBox(context);
				select.setTag(selectTag);
				// The checkbox takes no clicks or focus, so the row itself still receives the tap
				// and the box only shows mission.isMarked().
				select.setClickable(false);
				select.setFocusable(false);
				select.setFocusableInTouchMode(false);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
				select.setLayoutParams(lp);
				// With a header the template was tagged "container", so the box goes inside the
				// template; without one the template root itself must be a LinearLayout for this
				// cast.
				LinearLayout linearLayout = (LinearLayout) view.findViewWithTag("container");
				if (linearLayout == null) {
					linearLayout = (LinearLayout) view;
				}
				linearLayout.addView(select, 0);

			}
			select.setChecked(mission.isMarked());
		}else {
			String selectTag = "selectTag";
			CheckBox select = (CheckBox) view.findViewWithTag(selectTag);
			if (select != null) {
				ViewGroup parent = (ViewGroup) select.getParent();
				parent.removeView(select);
			}
		}


		// Template views are keyed by their field id, which is also the key passed to
		// mission.resolve and the other per-field getters.
		HashMap<String,View> vues=templateInflater.getViewsById();
		// Parcours tous les éléments pour voir quelle vue sont liés à des données
		for (String idChar : vues.keySet()) {
			View v = vues.get(idChar);
			// TextView subclasses take this branch too, so text and visibility come straight from
			// the mission for each of them.
			if (v instanceof TextView) {
				TextView tv = (TextView) v;
				tv.setText(mission.resolve(idChar));
				tv.setVisibility(mission.getTextVisibility(idChar));
			} else if (v instanceof ImageView) {
				ImageView img = (ImageView) v;
				img.setImageResource(mission.getIconRes(idChar));
				v.setPadding(0, mission.getIconTopPadding(idChar), 0, 0);
				int heightValue = mission.getIconSize(idChar);
				if (heightValue != 0)
					v.getLayoutParams().height = heightValue;
				// Status views of a planning-checked mission are greyed here, but a string tag
				// below runs afterwards and replaces or clears this filter.
				if (("STATUT_IMG".equals(idChar)||"STATUT_IMG2".equals(idChar)||"STATUT_TXT".equals(idChar))
						&& mission.resolve("ET_ETAT_PLANNING_CHECKED").equals("YES")) {
					img.setColorFilter(context.getResources().getColor(R.color.coul_gris));
				} else {
					img.clearColorFilter();
				}
				// A string tag on an image is an SQL query template whose result drives
				// visibility, badge count and colours.
				Object tag = v.getTag();
				if (tag != null && tag.getClass() == String.class) {
					String query = (String) tag;
					// Each {{NAME}} is replaced by the mission value quoted with doubled single
					// quotes, e.g. ab'c becomes 'ab''c'; ADR_COUNT becomes the bare
					// dangerous-goods count.
					Pattern syntaxe = Pattern.compile("\\{\\{([^\\}]*)\\}\\}");
					Matcher matches = syntaxe.matcher(query);
					StringBuffer champSql = new StringBuffer();
					while (matches.find()) {
						String named = matches.group(1);
						String replacer = "";
						if (named.equals("ADR_COUNT"))
							replacer += mission.getDangerousGoods().size();
						else replacer += "'" + String.valueOf(mission.resolve(named)).replace("'", "''") + "'";
						// quoteReplacement keeps $ or backslash in a value from being read as a
						// group reference.
						matches.appendReplacement(champSql, Matcher.quoteReplacement(replacer));
					}
					matches.appendTail(champSql);
					query = champSql.toString();
					JSONArray result;
					try {
						result = LocalDbManager.getHelper().rawQueryToJson(query);
						// Only the first result row is used; its column names VISIBILITY, COUNT,
						// BADGE_COLOR and COLOR are the recognised outputs.
						if (result.length() > 0) {
							// Il y a quelque chose
							JSONObject computed = result.getJSONObject(0);
							// A VISIBILITY value other than the three names leaves the view's
							// visibility as the previous binding set it.
							if (computed.has("VISIBILITY")) {
								switch (computed.getString("VISIBILITY")) {
									case "INVISIBLE":
										v.setVisibility(View.INVISIBLE);
										break;
									case "GONE":
										v.setVisibility(View.GONE);
										break;
									case "VISIBLE":
										v.setVisibility(View.VISIBLE);

										break;
								}
							} else {
								v.setVisibility(View.VISIBLE);
							}
							if (v instanceof BadgeView) {

								if (computed.has("COUNT")) {
									((BadgeView) v).setCount(computed.getInt("COUNT"));
								} else {
									((BadgeView) v).setCount(0);
								}
								// A colour string that Color.parseColor rejects falls back to the
								// badge's default colour.
								if (computed.has("BADGE_COLOR")) {
									try {
										int badgeColor = Color.parseColor(computed.getString("BADGE_COLOR"));
										((BadgeView) v).setColor(badgeColor);
									} catch (Exception e) {
										((BadgeView) v).resetColor();
									}
								}else{
									((BadgeView) v).resetColor();
								}

							}
							// A COLOR column tints the image; without it badges take their own
							// default filter and plain images are cleared.
							if (computed.has("COLOR")) {
								img.setColorFilter( Color.parseColor(computed.getString("COLOR")));
							} else {

								if (v instanceof BadgeView) {
									((BadgeView) v).applyDefaultColorFilter();
								} else {
									img.clearColorFilter();
								}
							}
						} else {

							// An empty result shows the view with a zero badge and default
							// colours.
							v.setVisibility(View.VISIBLE);
							if (v instanceof BadgeView) {
								((BadgeView) v).setCount(0);
								((BadgeView) v).resetColor();
							}
							if (v instanceof BadgeView) {
								((BadgeView) v).applyDefaultColorFilter();
							} else {
								img.clearColorFilter();
							}
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
			} else if (v instanceof RelativeLayout) {
				// Non-editable missions lose the button background and click handler; editable
				// ones get the position tag the click listener reads.
				if ("ET_BTN_PLANNING".equals(idChar)) {
					if (!mission.isEditable()) {
						v.setBackgroundResource(0);
						v.setOnClickListener(null);
					} else {
						v.setTag(Integer.valueOf(position));
						v.setBackgroundResource(R.drawable.button_control_detail);
						v.setOnClickListener(planningClickListener);
					}
					// si la configuration inhibe le bouton
					boolean inhibit = conditionalHide && !planningView.isActionAllowed(position);
					// Hidden when forced, or when conditional hiding is on and the planning view
					// refuses the action for this position.
					inhibit = forceHide || inhibit;
					// on regarde si inhibit doit être surchargé par les conditions globales de début et de fin
					try {
						// Global conditions apply only to missions with sub-etapes: state below 2
						// checks the start rule, states 2 and 3 the end rule, and the filter must
						// return true under start_button or end_button.
						if (mission.hasSubEtapes()) {
							FilterEvaluator evaluator = new FilterEvaluator();
							Map<String, Boolean> evaluations;
							if (etat < 2) {
								if (startConditionalMode.equals("true") || (startConditionalMode.equals("condition") && (evaluations = evaluator.evaluateFilters(startConditions, mission)).containsKey("start_button") && evaluations.get("start_button")))
									inhibit = true;
							} else if (etat < 4 && (endConditionalMode.equals("true") || (endConditionalMode.equals("condition") && (evaluations = evaluator.evaluateFilters(endConditions, mission)).containsKey("end_button") && evaluations.get("end_button"))))
								inhibit = true;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Whatever the rules above decide, a mission whose assigned driver is not the
					// current user always hides the button.
					inhibit = !mission.isCurrentUserCorresp() || inhibit;// masque le bouton si pas correspondance chauffeur
					// INVISIBLE rather than GONE keeps the button's space so the row layout does
					// not shift.
					if (inhibit) {
						v.setVisibility(View.INVISIBLE);
					}else {
						v.setVisibility(View.VISIBLE);
					}
				} else if ("ET_BTN_AFFECTE".equals(idChar)) {
					// Shown with the assignment handler only when the mission can be assigned;
					// otherwise invisible.
					v.setBackgroundResource(R.drawable.button_control_detail);
					if (mission.canBeAssigned()) {
						v.setVisibility(View.VISIBLE);
						v.setTag(Integer.valueOf(position));
						v.setOnClickListener(affecteClickListener);
					} else {
						v.setVisibility(View.INVISIBLE);
					}
				}
			} else if (v instanceof LinearLayout) {
				// The seen indicator disappears once the web state has been checked (YES) and
				// shows in every other case.
				if ("ET_SEEN_INDICATOR".equals(idChar)) {
					if (mission.resolve("ET_ETAT_FROM_WEB_CHECKED").equals("YES")) {
						v.setVisibility(View.GONE);
					} else {
						v.setVisibility(View.VISIBLE);
					}
				}
		    }

		}
		// Each row is labelled ref_type_order for accessibility and lookup.
		templateInflater.getRootView().setContentDescription(mission.resolve("ET_REF_COMMANDE")+"_"+mission.resolve("ET_TYPE")+"_"+mission.resolve("ET_ORDRE"));
		// On trace en rouge les champs dont les clés se trouvent dans les valeurs précédentes
		String oldValues = "";
		// A failure reading the old values leaves an empty string, which marks no field as
		// changed.
		try {
			oldValues = mission.resolve("ET_OLDVALUES");
		} catch (Exception ignored) {

		}
		String etatFromWeb = mission.resolve("ET_ETAT_FROM_WEB");
		mission.resolve("ET_ETAT_FROM_WEB_CHECKED");
		for (String idChar : vues.keySet()) {
			View v = vues.get(idChar);
			if (v instanceof TextView) {
					TextView tv = ((TextView) v);
					if (tv != null) {
						try {
							// Deleted missions show all texts in red; otherwise a field is red
							// when any of its form keys appears in quotes in ET_OLDVALUES, e.g. a
							// key ET_DATE matches the text "ET_DATE".
							if ("SUPPR".equals(etatFromWeb)) {
								tv.setTextColor(Color.parseColor("#FF0000"));
							} else if (oldValues != null) {
								boolean changed = false;
								for (String fieldName : mission.getFormKeys(idChar)) {
									if (oldValues.contains("\"" + fieldName + "\"")) {
										changed = true;
									}
								}
								// Unchanged fields are reset to the hint colours so a recycled row
								// does not keep red text.
								if (changed) {
									((TextView) v).setTextColor(Color.parseColor("#FF0000"));
								} else {
									((TextView) v).setTextColor(((TextView) v).getHintTextColors());
								}
							} else {
								((TextView) v).setTextColor(((TextView) v).getHintTextColors());
							}
						} catch (Exception e) {
							// Any failure while checking falls back to the default hint colours.
							tv.setTextColor(tv.getHintTextColors());
						}
					}
			}
		}

		LayerDrawable ld = (LayerDrawable) context.getResources().getDrawable(
	    R.drawable.cadre_etape);

		// Only the first of the three massified-count views found is toggled, shown only for
		// missions with sub-etapes.
		View button = vues.get("ET_FORM_MASSIF_COUNT");
		if(button==null){
			button = vues.get("ET_FORM_MASSIF_COUNT_REMAINING");
		}
		if(button==null){
			button = vues.get("ET_FORM_MASSIF_COUNT_DONE");
		}
		if(button !=null){
			if(!mission.hasSubEtapes())
				button.setVisibility(View.INVISIBLE);
			else
				button.setVisibility(View.VISIBLE);
		}
		button = vues.get("STATUT_LAYOUT");
		if(button!=null){
			int colorRes = R.color.statutEmpty;
			// The status strip is coloured by web state (new, modified, deleted) only while the
			// planning check is NO; otherwise it stays empty-coloured.
			if("NO".equals(mission.resolve("ET_ETAT_PLANNING_CHECKED"))){
				if("NEW".equals(etatFromWeb)){
					colorRes = R.color.statutNew;
				}else if("MOD".equals(etatFromWeb)){
					colorRes = R.color.statutMaj;
				}else if("SUPPR".equals(etatFromWeb)){
					colorRes = R.color.statutSupp;
				}
			}
			int color = context.getResources().getColor(colorRes);
			button.setBackgroundColor(color);
		}

		// Each bind sets the row background to the framed drawable loaded above.
		templateInflater.getRootView().setBackgroundDrawable(ld);

	}
	
	@Override
	public long getItemId(int position) {
		
		// Ids are positions, so they are not stable across list changes.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		LayoutInflater2 templateInflater = null;
		// Types of 100 and above mean the row is wrapped with a date header; the rest is the
		// template index.
		int itemType = getItemViewType(position);
		boolean needHeader = itemType >=100;

		if(view==null){
			// Template à charger
			View template;
			try {
				// Removing the header offset gives the index into templateNames recorded by
				// getItemViewType.
				if(needHeader)
					itemType-=100;
				// Nom du template
				String tplName = templateNames.get(itemType);
				// Chargement de la vue pour cette mission
				templateInflater = new LayoutInflater2(context, ModelManager.ModelType.Planning);
				int color = context.getResources().getColor(R.color.primary);

				templateInflater.setDefaultTextColor(color);

				// Template parsing reads the model file for this type; an IOException leaves the
				// row without an inflater.
				InputStream is = ModelManager.openModelFile(context, ModelManager.ModelType.Planning, tplName);
				templateInflater.parse(is);
				is.close();

				// Vue de la mission reprise sur la base du template
				template = templateInflater.getRootView();
				// A header row is a vertical LinearLayout holding the item_date view above the
				// template.
				if(needHeader){
					// Création d'un layout linéaire
					LinearLayout ll = new LinearLayout(context);
					view=ll;
					// Les paramètres de ce layout
					AbsListView.LayoutParams rowParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,AbsListView.LayoutParams.WRAP_CONTENT);
					ll.setLayoutParams(rowParams);
					ll.setOrientation(LinearLayout.VERTICAL);
					// Inflate le layout item_date
					View dateView = inflater.inflate(R.layout.item_date, null);
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT
					);
					layoutParams.setMargins(0, 0, 0, 10); // Marge inférieure de 10 pixels

					// Appliquer les paramètres de mise en page à dateView
					dateView.setLayoutParams(layoutParams);
					ll.addView(dateView);
					ll.addView(template);
					// Tagging the template lets bindMissionRow place the selection checkbox inside
					// it instead of beside the header.
					template.setTag("container");
				}else{
					view = template;
				}

				// The inflater is kept on the row so a recycled view can reuse its parsed field
				// map.
				view.setTag(templateInflater);

			} catch (IOException e) {
				e.printStackTrace();
				templateInflater = null;
			}
		}else{
			// Recycling relies on the framework passing only views of the same type, so the tag is
			// this type's LayoutInflater2.
			templateInflater = (LayoutInflater2) view.getTag();
		}
		// Rows and headers are bound on both new and recycled views.
		if(templateInflater != null){
			bindMissionRow(position,view,templateInflater);
			if(needHeader){
				bindDateHeader(position,view);
			}
			return view;
		}else{
			// A recycled view whose tag holds no inflater is returned unbound.
			if(view != null){
				// On renvoie la vue sans rien faire
				return view;
			}
			// When the template could not be loaded for a new row, a plain text row shows the
			// error message instead.
			TextView msgMissionError = new TextView(context);
			msgMissionError.setText(context.getString(R.string.impossible_charger_modele));
			return msgMissionError;
		}
	}
	

}
