/*
 * Shows the planning missions in a list with a bar of operation buttons below it, and the bar
 * appears only while missions are marked. The selection lives on the missions themselves through
 * their marked flag. Every mark change clears the cached selection and calls refresh, which
 * redraws the list and rebuilds the bar from the planning model. The exploit and select rules come
 * from three mode flags that updateHide pushes to the adapter, and user choices go out through the
 * two listener interfaces.
 */
package calnevio.truckaccess.lists;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;

import calnevio.truckaccess.R;
import calnevio.truckaccess.model.Etape;
import calnevio.truckaccess.model.Group;
import calnevio.truckaccess.tools.EventTable;
import calnevio.truckaccess.tools.ModelManager;
import calnevio.truckaccess.tools.RuleConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Liste du planning : les missions (PlanningAdapter) et, en mode sélection, la barre des
 * opérations applicables aux missions sélectionnées.
 * Un appui long sélectionne une mission exploitable ; tant qu'une sélection existe, un appui
 * simple coche ou décoche la mission au lieu de l'ouvrir. La sélection est portée par Etape.marked.
 */
public class PlanningView extends LinearLayout {

	public interface OnEtapeClickedListener {
		void onEtapeClicked(int position, Etape etape);
	}

	public interface OnPlanningOperationListener {
		/** Clôture (scénario de clôture du modèle planning) de l'étape ou du groupe sélectionné */
		void onEtapeDialogRequested(Etape etape);
		/** Affectation de l'étape à un chauffeur */
		void onEtapeAttachRequested(Etape etape);
		/** Évènement à appliquer à la sélection */
		void onOperationSelected(String code);
		/** Ouverture du détail de l'étape pour son début ou sa fin */
		void onEtapeDetailRequested(Etape etape, boolean modeEnLigne);
	}

	private final ListView listView;
	private final LinearLayout operationsBar;
	private final HorizontalScrollView operationsScroll;
	private PlanningAdapter adapter;
	/**
	 * The same list object is shared with the adapter, here and in setEtapes, which canExploit and
	 * canSelect rely on when they look up the same position in each.
	 */
	private List<Etape> etapes = new ArrayList<>();

	private boolean modeEnLigne = false;
	private boolean modeFirstOnly = false;
	private boolean modeCannotExploit = false;

	/** Étape ou groupe de la sélection courante, construit à la demande */
	private Etape selection;

	private OnEtapeClickedListener etapeClickedListener;
	private OnPlanningOperationListener operationListener;

	public PlanningView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);

		listView = new ListView(context);
		addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

		operationsScroll = new HorizontalScrollView(context);
		operationsBar = new LinearLayout(context);
		operationsBar.setOrientation(HORIZONTAL);
		operationsScroll.addView(operationsBar);
		operationsScroll.setVisibility(GONE);
		addView(operationsScroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// The adapter's row buttons forward to the operation listener, and the detail request
		// carries the online mode current at click time.
		adapter = new PlanningAdapter(context, this, etapes);
		adapter.setListener(new PlanningAdapter.MissionActionListener() {
			@Override
			public void onPlanningClick(Etape s) {
				if (operationListener != null)
					operationListener.onEtapeDetailRequested(s, modeEnLigne);
			}

			@Override
			public void onAffecteClick(Etape s) {
				if (operationListener != null)
					operationListener.onEtapeAttachRequested(s);
			}
		});
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Etape etape = adapter.getMission(position);
				// While any mission is marked, a tap toggles marks instead of opening the mission.
				// A marked mission can always be unmarked, but an unmarked one is added only if
				// canSelect allows it.
				if (hasSelection()) {
					if (etape.isMarked() || canSelect(position))
						setMarked(etape, !etape.isMarked());
				} else if (etapeClickedListener != null) {
					etapeClickedListener.onEtapeClicked(position, etape);
				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning false leaves a long press on a mission that cannot be selected
				// unconsumed, and no mark is set.
				if (!canSelect(position))
					return false;
				setMarked(adapter.getMission(position), true);
				return true;
			}
		});
	}

	/**
	 * Each mode setter pushes the flags to the adapter at once through updateHide, so the
	 * adapter's hide flags always follow the latest mode.
	 */
	public void setIsModeEnLigne(boolean modeEnLigne) {
		this.modeEnLigne = modeEnLigne;
		updateHide();
	}

	public void setModeFirstOnly(boolean modeFirstOnly) {
		this.modeFirstOnly = modeFirstOnly;
		updateHide();
	}

	public void setModeCannotExploit(boolean modeCannotExploit) {
		this.modeCannotExploit = modeCannotExploit;
		updateHide();
	}

	/** En mode "premier seulement" le bouton d'action n'est montré que sur la mission exploitable ;
	 *  en ligne ou non exploitable, il n'est jamais montré. */
	private void updateHide() {
		adapter.setConditionalHide(modeFirstOnly);
		adapter.setForceHide(modeEnLigne || modeCannotExploit);
	}

	/**
	 * Replacing the list drops the cached selection, since it may point to missions no longer
	 * shown. Marks already carried by the new missions still count, and refresh shows the bar for
	 * them.
	 */
	public void setEtapes(List<Etape> etapes) {
		this.etapes = etapes;
		adapter.missions = etapes;
		selection = null;
		refresh();
	}

	public void refresh() {
		adapter.notifyDataSetChanged();
		updateOperations();
	}

	/**
	 * En mode "premier seulement", seule la première mission non clôturée et non supprimée est
	 * exploitable ; rien ne l'est en mode non exploitable.
	 */
	public boolean canExploit(int position) {
		// Example in first-only mode: with states 4, 2 and 1 and no SUPPR mark, the loop stops at
		// index 1, so only position 1 returns true. With no qualifying mission, every position
		// returns false.
		if (modeCannotExploit)
			return false;
		if (!modeFirstOnly)
			return true;
		for (int i = 0; i < etapes.size(); i++) {
			Etape etape = etapes.get(i);
			if (etape.getState() < 4 && !"SUPPR".equals(etape.resolve("ET_ETAT_FROM_WEB")))
				return i == position;
		}
		return false;
	}

	public boolean isActionAllowed(int position) {
		return canExploit(position);
	}

	/**
	 * Selecting also needs offline mode, isCurrentUserCorresp true, and a mission whose web state
	 * is not SUPPR.
	 */
	private boolean canSelect(int position) {
		Etape etape = adapter.getMission(position);
		return !modeEnLigne && canExploit(position) && etape.isCurrentUserCorresp()
				&& !"SUPPR".equals(etape.resolve("ET_ETAT_FROM_WEB"));
	}

	public boolean isSelectionMode() {
		return hasSelection();
	}

	/**
	 * Scans the whole list on each call, so the answer always follows the marked flags, even after
	 * they change outside this view.
	 */
	public boolean hasSelection() {
		for (Etape etape : etapes) {
			if (etape.isMarked())
				return true;
		}
		return false;
	}

	/**
	 * La mission sélectionnée, ou un Group des missions sélectionnées s'il y en a plusieurs ; null
	 * sans sélection.
	 */
	public Etape getSelectedEtapes() {
		// The result stays cached in selection until a mark change, clearSelection or setEtapes
		// resets it, so repeated calls return the same object. For example, two marked missions
		// yield one Group holding both, in list order.
		if (selection == null) {
			List<Etape> marked = getMarkedEtapes();
			if (marked.size() == 1) {
				selection = marked.get(0);
			} else if (marked.size() > 1) {
				Group group = new Group();
				for (Etape etape : marked)
					group.addSubEtape(etape);
				selection = group;
			}
		}
		return selection;
	}

	public void clearSelection() {
		for (Etape etape : etapes)
			etape.marked = false;
		selection = null;
		refresh();
	}

	public void setOnEtapeClickedListener(OnEtapeClickedListener listener) {
		etapeClickedListener = listener;
	}

	public void setOnPlanningOperationListener(OnPlanningOperationListener listener) {
		operationListener = listener;
	}

	private List<Etape> getMarkedEtapes() {
		List<Etape> marked = new ArrayList<>();
		for (Etape etape : etapes) {
			if (etape.isMarked())
				marked.add(etape);
		}
		return marked;
	}

	private void setMarked(Etape etape, boolean marked) {
		etape.marked = marked;
		selection = null;
		refresh();
	}

	/**
	 * Barre des opérations : les évènements du modèle planning valables pour toutes les missions
	 * sélectionnées, puis la clôture.
	 */
	private void updateOperations() {
		// The buttons are rebuilt from scratch on each refresh, so the bar always matches the
		// current marks. With nothing marked, the bar is hidden and the model is not loaded.
		operationsBar.removeAllViews();
		List<Etape> marked = getMarkedEtapes();
		if (marked.isEmpty()) {
			operationsScroll.setVisibility(GONE);
			return;
		}

		RuleConfig planningModel = ModelManager.loadModelConfig(getContext(), ModelManager.ModelType.Planning);
		if (planningModel != null) {
			// The marked missions are handed to the model before its events are read, so the
			// events offered are the ones the model gives for this selection.
			planningModel.setRecords(marked);
			for (JSONObject event : planningModel.getEvents()) {
				try {
					final String code = event.getString("EVT_CODE");
					// An event without EVT_CODE throws, and only that event is skipped. An event
					// without EVT_LIB takes its label from EventTable by code.
					String label = event.has("EVT_LIB") ? event.getString("EVT_LIB") : EventTable.getEventLabel(code);
					addOperation(label, new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (operationListener != null)
								operationListener.onOperationSelected(code);
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		// The close button is always added last, even when the model fails to load, and it passes
		// the selection as built at click time.
		addOperation(getContext().getString(R.string.cloturer), new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (operationListener != null)
					operationListener.onEtapeDialogRequested(getSelectedEtapes());
			}
		});
		operationsScroll.setVisibility(VISIBLE);
	}

	private void addOperation(String label, OnClickListener listener) {
		Button button = new Button(getContext());
		button.setText(label);
		button.setOnClickListener(listener);
		operationsBar.addView(button);
	}
}
