package calnevio.truckaccess.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.EditText;

import calnevio.truckaccess.R;
import calnevio.truckaccess.TruckAccessMobileApplication;
import calnevio.truckaccess.activities.DetailEtape.StepPhase;
import calnevio.truckaccess.database.LocalDbManager;
import calnevio.truckaccess.lists.GoodsAdapter;
import calnevio.truckaccess.model.Etape;
import calnevio.truckaccess.model.Event;
import calnevio.truckaccess.model.Event.ForceStatus;
import calnevio.truckaccess.model.Merchandise;
import calnevio.truckaccess.model.Photo;
import calnevio.truckaccess.model.StringResolver;
import calnevio.truckaccess.service.TruckAccessService;
import calnevio.truckaccess.tools.AppConfig;
import calnevio.truckaccess.tools.CustomDialog;
import calnevio.truckaccess.tools.DialogHelper;
import calnevio.truckaccess.tools.EventTable;
import calnevio.truckaccess.tools.EventTable.TriState;
import calnevio.truckaccess.tools.FilterEvaluator;
import calnevio.truckaccess.tools.ModelManager;
import calnevio.truckaccess.tools.Questionnaire;
import calnevio.truckaccess.tools.RuleConfig;
import calnevio.truckaccess.tools.ScenarioCache;
import calnevio.truckaccess.tools.ScenarioConditions;
import calnevio.truckaccess.tools.ScenarioDialogActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * Activité générique pour la gestion des étapes et de leurs scénarios.
 *
 */
public class EtapeActivity extends BaseActivity implements EtapeHost {

	protected Etape etape;
	protected GoodsAdapter adapter;
	protected boolean applyToAll = false;

	/** Indique que le rendu est en mode Planning */
	protected boolean planningMode = false;

	/** Dialog de scénario (pour un appel retour de DetailEtape)   */
	private ScenarioDialogActivity scenarioDialog;

	public void setScenarioDialog(ScenarioDialogActivity scenarioDialog) {
		this.scenarioDialog = scenarioDialog;
	}

	public ScenarioDialogActivity getScenarioDialog() {
		return scenarioDialog;
	}

	/**
	 * Lance un scénario fonction de l'évènement ou rien si pas de scénario spécifique
	 * @param eventCode = code d'État !
	 */
	public void launchScenario(String eventCode) {
		launchScenario(eventCode, null, getCurrentEtape());
	}

	public void launchScenario(final String eventCode, boolean quitScenario, boolean fromMassification, final boolean finish) {
		launchScenario(eventCode, null, getCurrentEtape(), quitScenario, fromMassification, finish);
	}

	/****
	 * Interface d'appel préliminaire à le méthode long par défaut
	 * @param eventCode = Code de l'évènement
	 * @param eventValue = "Nom" de l'évènement
	 * @param etapeOrMerchandise = Objet du dialogue (Etape ou Merchandise)
	 */
	public void launchScenario(final String eventCode, final String eventValue, final StringResolver etapeOrMerchandise) {
		launchScenario(eventCode, eventValue, etapeOrMerchandise, false, false, false);
	}

    /**
     * Lance un scénario fonction de l'évènement
     * @param eventCode = Code de l'évènement
     * @param eventValue = "Nom" de l'évènement
     * @param etapeOrMerchandise = Objet du dialogue (Etape ou Merchandise)
     * @param quitScenario = forcer la sortie du scénario après sauvegarde (cas multimanut)
     * @param fromMassification  = else si
     * @param finish = mettre fin à l'activity en cours
     */
    public void launchScenario(final String eventCode, final String eventValue, final StringResolver etapeOrMerchandise,
			final boolean quitScenario, final boolean fromMassification, final boolean finish) {
	    launchScenario(eventCode, eventValue, etapeOrMerchandise, quitScenario, fromMassification, finish, null);
    }
    
    /* ==REFONTE SCENARIOS== */
    private boolean buildScenarioDialog(Etape etape, String scenarioCode, String customEventCode) throws NoSuchFieldException, JSONException {
        // Ajout du questionnaire par défaut
        JSONObject questionnaire = new JSONObject();
        questionnaire.put("code", scenarioCode);
        questionnaire.put("title", getResources().getString(R.string.scenario_dialog_titlemassif));

        // Liste sur laquelle seront ajoutés les questions
        ArrayList<JSONObject> questions = new ArrayList<>();
        // On stocke les clés pour ne plus en rajouter lors d'une fusion
        HashMap<String, String> keyMap = new HashMap<>();
        // On stocke les questions communes à tous les groupes
        ArrayList<JSONObject> commonQuestions = new ArrayList<>();
        
        // On stocke les groupes dans une hashmap pour présenter les colis par groupe
        HashMap<String, ArrayList<JSONObject>> groupMap = new HashMap<>();

        ArrayList<Etape> subEtapes = etape.getSubEtapes();

        boolean allComplete = true;
        ScenarioConditions conditions;
        for (Etape subEtape : subEtapes) {
            Event evt = subEtape.getLastActiveGroup();
            if (evt == null) {
                evt = new Event(subEtape.resolve("ET_ID_WEB"), customEventCode);
            }
            conditions = ScenarioConditions.create(subEtape, evt);

            // A sub-étape without a usable definition gets a red error header and counts as
            // incomplete, but it contributes no keys.
            if (conditions.definition == null || conditions.definition.questions.size() == 0) {
                JSONObject question = new JSONObject();
                question.put("type", "header");
                question.put("textColor", Color.WHITE);
                question.put("backgroundColor", Color.RED);
                question.put("textSize", 20);
                question.put("label", getString(R.string.scenario_dialog_erreur_fichier));
                questions.add(question);
                allComplete = false;
                continue;
            }

            // Once one sub-étape is incomplete the flag stays false for the rest of the loop; the
            // result also hides the validate button in launchScenario.
            if (!allComplete || !conditions.isComplete()) {
                allComplete = false;
            }

            if (conditions.definition != null) {
                String groupName = conditions.definition.title;

                // on récupère tous les champs visibles et on les boucle
                ArrayList<JSONObject> groupFields = conditions.getVisibleItems();
                int fieldsLength = groupFields.size();
                ArrayList<JSONObject> fieldGroup;
                if (groupMap.containsKey(groupName)) {
                    fieldGroup = groupMap.get(groupName);
                } else {
                    fieldGroup = new ArrayList<>();
                    groupMap.put(groupName, fieldGroup);
                }
                for (int i = 0; i < fieldsLength; i++) {
                    JSONObject fieldTmp = groupFields.get(i);
                    if (!fieldTmp.has("key")) {
                        JSONObject question = new JSONObject();
                        question.put("type", "header");
                        question.put("textColor", Color.WHITE);
                        question.put("backgroundColor", Color.RED);
                        question.put("textSize", 20);
                        question.put("label", getString(R.string.scenario_dialog_erreur_fichier));
                        questions.add(question);
                        continue;
                    }
                    // on vérifie que l'on a ajouté ce champ dans un groupe
                    String fieldName = fieldTmp.getString("key");
                    // A key seen for the second time is never added again; instead the copy
                    // already placed in a group is moved into the common questions. So a field
                    // shared by several sub-étapes appears once, above every group header.
                    if (!keyMap.containsKey(fieldName)) {
                        fieldGroup.add(fieldTmp);
                        keyMap.put(fieldName, fieldName);
                    } else {
                        // on vérifie que le champ n'a pas été déjà ajouté dans les groupes communs
                        if (Questionnaire.findByKey(commonQuestions, fieldName) == null) {
                            // on ajoute le champ dans les commun car présent sur deux groupes
                            for (String currentGroup: groupMap.keySet()) {
                                ArrayList<JSONObject> groupToCleanup = groupMap.get(currentGroup);
                                JSONObject foundField = Questionnaire.findByKey(groupToCleanup, fieldName);
                                if (foundField != null) {
                                    Questionnaire.removeByKey(groupToCleanup, fieldName);
                                    commonQuestions.add(foundField);
                                    // on ne break pas cette boucle car elle doit rechercher dans tous les groupes
                                }
                            }
                        }
                    }
                }
            }
        }

        // Nothing to ask, every sub-étape done and every sub-scenario complete: the exception
        // tells the caller to skip the dialog and go straight to the plain confirmation.
        if (keyMap.size() == 0 && this.etape.allSubDone() && allComplete) {
            throw new NoSuchFieldException();
        }

        // on ajoute les questions communes dans le questionnaire principal
        for (JSONObject question : commonQuestions) {
            questions.add(question);
        }
        
        // On parcourt les groupes
        for (String groupName : groupMap.keySet()) {
            ArrayList<JSONObject> groupContent = groupMap.get(groupName);
            if (groupContent.size() == 0) {
                // on ignore un groupe vidé pendant le cleanup
                continue;
            }
            // on ajoute une ligne vide entre chaque groupe
            JSONObject jsonObjectEmptyHeader = new JSONObject();
            jsonObjectEmptyHeader.put("type", "header");
            // Alpha 0 makes the text fully transparent, so this header only adds vertical space
            // between two groups.
            jsonObjectEmptyHeader.put("textColor", 0x00FFFFFF);
            jsonObjectEmptyHeader.put("textSize", 20);
            jsonObjectEmptyHeader.put("label", "");
            questions.add(jsonObjectEmptyHeader);

            // on ajoute l'en-tête de ce groupe
            JSONObject header = new JSONObject();
            header.put("type", "header");
            header.put("textColor", Color.WHITE);
            header.put("backgroundColor", getResources().getColor(R.color.scenarioHeaderBackground));
            header.put("textSize", 20);
            header.put("label", groupName);
            questions.add(header);

            // on ajoute les champs visibles de ce groupe
            for (JSONObject field : groupContent) {
                questions.add(field);
            }
        }

        if (!allComplete) {
            JSONObject header = new JSONObject();
            header.put("type", "header");
            header.put("textColor", 0xFFCC0000);
            header.put("icon", "exclamation_rouge_80");
            header.put("textSize", 20);
            header.put("label", this.getResources().getString(R.string.scenario_massif_champs_obligatoires_manquants));
            // Inserted at index 0 so the missing-fields warning sits above the common and group
            // questions.
            questions.add(0, header);
        }

        // on ajoute les questions au questionnaire complet
        questionnaire.put("questions", new JSONArray(questions));
        // on met en cache le questionnaire
        ScenarioCache.getInstance().cacheScenario(scenarioCode, questionnaire);
        return allComplete;
    }
    
    public void launchScenario(final String eventCode, final String eventValue, final StringResolver etapeOrMerchandise,
			final boolean quitScenario, final boolean fromMassification, final boolean finish, final Runnable runReturn) {
        // Works on the current étape given by getCurrentEtape, not on etapeOrMerchandise;
        // with no current étape nothing happens.
        Etape etape = getCurrentEtape();
        if (etape == null) {
            return;
        }

        // Traitement manuel de l'évènement
        String scenarioCode = null;
        TriState closeEtape = TriState.NO;
        // eventCode must not be null; an empty code means no closure and no scenario.
        if (!eventCode.isEmpty()) {
            closeEtape = EventTable.getEventClosure(eventCode);
            scenarioCode = EventTable.getScenario(eventCode, etape);
        }

        TriState closeAll = TriState.NO;

        boolean launchByDefault = false;
        boolean forceButtonNotTemp = false;
        boolean saveRequested = false;

        if (quitScenario || fromMassification) {
            saveRequested = true;
        }

        boolean valide = true;
        if (etapeOrMerchandise instanceof Etape) {
            Etape e = (Etape)etapeOrMerchandise;
            if (planningMode && saveRequested && e.hasSubEtapes()) {
                // The code becomes "customScenario" or "customScenario_" plus the code of the
                // regular questionnaire, e.g. "customScenario_LIV". This keeps the merged cache
                // entry apart from the regular one.
                scenarioCode = "customScenario";
                try {
                    Questionnaire q = ScenarioCache.getInstance().getScenarioData(this, eventCode, etape);
                    if (q != null && q.code != null) {
                        scenarioCode = scenarioCode + "_" + q.code;
                    }
                    valide = buildScenarioDialog(e, scenarioCode, eventCode);
                } catch (NoSuchFieldException e1) {
                    // Aucun champ n'est demandé
                    scenarioCode = "";
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                forceButtonNotTemp = true;
            }
            // A single étape still waiting to be sent, with a closing event or a forced save, and
            // with an event code other than "0", "1" or "4": only the save button is offered and
            // validation is hidden.
            if (!e.hasSubEtapes() && e.needsSending() &&
                    (closeEtape != TriState.NO || quitScenario || fromMassification) &&
                    (!String.valueOf(0).equals(eventCode) &&
                            !String.valueOf(1).equals(eventCode) &&
                            !String.valueOf(4).equals(eventCode))) {
                forceButtonNotTemp = true;
                valide = false;
            }
        }
        // Order matters: the empty code from a skipped merged questionnaire must be caught before
        // the generic "no scenario" branch. Otherwise it would fall into the default entry.
        if ("".equals(scenarioCode) && this.etape.hasSubEtapes()) {
            showConfirmDialog(etape, null, null, eventValue, eventCode, closeEtape, quitScenario, fromMassification, finish);
        } else if (scenarioCode == null || scenarioCode.equals("")) {
            launchByDefault = true;
        } else if (ScenarioCache.getInstance().isScenarioAvailable(this, scenarioCode)) {
            // The dialog already shown, if any, is kept so it can be made current again when this
            // nested dialog is dismissed.
            ScenarioDialogActivity ref = getScenarioDialog();
            ScenarioDialogActivity dialog = new ScenarioDialogActivity(this, scenarioCode, etapeOrMerchandise);
            setScenarioDialog(dialog);
            dialog.setMassifFilter(planningMode || etape.needsSending());

            // Support of saved scenario
            if (etapeOrMerchandise instanceof Etape) {
                JSONObject responses = ((Etape)etapeOrMerchandise).getResponsesJson();
                if (responses != null) {
                    dialog.setResponses(responses);
                }
            }

            // Without a positive button the user can only save temporarily or cancel.
            if (valide) {
                final TriState closeMode = closeEtape;
                dialog.setPositiveButton(getString(R.string.valider), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int which) {
						showConfirmDialog(etape, dlg, dialog, eventValue, eventCode, closeMode, quitScenario, fromMassification, finish);
					}
				});
            }

            if (forceButtonNotTemp) {
                dialog.setNeutralButton(getString(R.string.enregistrer), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Saved as temporary, then the state is filled in only where it is
                        // missing. State 2 is applied when leaving a scenario, and state 3 after a
                        // massification. It goes to each sub-étape, or to the étape itself when it
                        // has none.
                        etape.applyChangeForced(eventCode, (ScenarioDialogActivity)dialog, ForceStatus.ForceTemp);
                        if (quitScenario) {
                            if (etape.hasSubEtapes()) {
                                for (Etape child : etape.getSubEtapes()) {
                                    if (child.getActiveGroupByState(2) == null) {
                                        child.applyChangeAt(2, null);
                                    }
                                }
                            } else {
                                if (etape.getActiveGroupByState(2) == null) {
                                    etape.applyChangeAt(2, null);
                                }
                            }
                        }
                        if (fromMassification) {
                            if (etape.hasSubEtapes()) {
                                for (Etape child : etape.getSubEtapes()) {
                                    if (child.getActiveGroupByState(3) == null) {
                                        child.applyChangeAt(3, null);
                                    }
                                }
                            } else {
                                if (etape.getActiveGroupByState(3) == null) {
                                    etape.applyChangeAt(3, null);
                                }
                            }
                        }
                        // Dismissing triggers the dismiss listener below, which restores the
                        // previous dialog and runs runReturn.
                        dialog.dismiss();
                        onEtapeChanged();
                        onScenarioSaved();
                    }
                });

                if (etape.needsSending()) {
                    dialog.setTitleButton(R.drawable.icon_delete_white_50, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog is closed before the scenario is run again, so two
                            // scenario dialogs are never open together.
                            dialog.dismiss();
                            // on relance le scénario car le bouton supprimer a été pressé
                            relaunchScenario(eventCode, eventValue, etapeOrMerchandise, quitScenario, fromMassification, finish, runReturn);
                        }
                    });
                }
            }

            dialog.setNegativeButton(getString(R.string.annuler), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showQuitDialog(finish, dialog);
                }
            });

            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Acting on key release rather than press means one back press opens the quit
                    // confirmation only once; returning true stops the default back handling.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_DOWN) {
                        showQuitDialog(finish, dialog);
                        return true;
                    }
                    return false;
                }
            });

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    setScenarioDialog(ref);
                    // The exact class is compared, so subclasses of Merchandise do not clear the
                    // previous dialog's fields.
                    if (ref != null && etapeOrMerchandise.getClass() == Merchandise.class) {
                        ref.notifyMarchandiseAdapters();
                    }
                    if (runReturn != null) {
                        runReturn.run();
                    }
                    onEtapeChanged();
                }
            });

            dialog.show();
        } else {
            Log.d("SCENARIO", "Fichier scenario manquant : " + scenarioCode);
            launchByDefault = true;
        }

        // Si pas de scénario, entrée par défaut
        if (launchByDefault) {
            if (eventValue == null) {
                // Without a forced save button the event is forced as non-temporary; otherwise
                // only the state is applied.
                if (!forceButtonNotTemp) {
                    etape.applyChangeForced(eventCode, null, ForceStatus.ForceCustomEventNotTemp);
                } else {
                    etape.applyState(eventCode);
                }
            } else {
                etape.applyChange(eventCode, null, eventValue);
            }

            if (quitScenario) {
                onStartValidated(null);
            }
            if (fromMassification) {
                onEndValidated(null);
            }

            onEtapeChanged();
            onEventApplied(eventCode);

            // cloture des étapes
            if (closeEtape == TriState.YES) {
                markEtapeDone(etape);
            } else if (closeEtape == TriState.ALL) {
                applyToAll = true;
                markEtapeDone(etape);
                closeEtape(etape);
            }

            if (runReturn != null) {
                runReturn.run();
            }
        }
    }

	/**
	 * Holds the scenario dialog while its quit confirmation is open; a second quit dialog replaces
	 * it.
	 */
	private DialogInterface pendingDialog;
    /**
     * Asks before abandoning a scenario. On yes, both dialogs are closed and the activity may
     * finish. Then, when canDeletePhotoScenario is set, deletable photos whose file names match a
     * field of the scenario are deleted.
     */
    private void showQuitDialog(final boolean finish, DialogInterface dialog) {
        pendingDialog = dialog;
        DialogInterface.OnClickListener yesOnClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Dismissing the scenario dialog fires its dismiss listener, which restores the
                // previous dialog and calls onEtapeChanged.
                pendingDialog.dismiss();
                if (finish) {
                    finishWithAnimation();
                }

                // on regarde si le paramètre de suppression est actif
                if (!AppConfig.getInstance().getBooleanOrDefault("canDeletePhotoScenario", false)) {
                    return;
                }

                if (!(pendingDialog instanceof ScenarioDialogActivity)) {
                    return;
                }

                ScenarioDialogActivity sda = (ScenarioDialogActivity)pendingDialog;
                ArrayList<String> fileNames = sda.getPhotoNames();
                // Only sub-étapes are scanned; photos linked directly to an étape without
                // sub-étapes are left alone.
                int l = etape.countSubEtapes();
                for (int i = 0; i < l; i++) {
                    Etape currentEtape = etape.getSubEtape(i);
                    Iterator<Photo> photos =  currentEtape.links.iterator();
                    for (;photos.hasNext();) {
                        Photo p = photos.next();
                        if (p.pending) {
                            boolean found = false;
                            for (String fileName : fileNames) {
                                if (p.path.contains(fileName)) {
                                    found = true;
                                    break;
                                }
                            }
                            if (found) {
                                LocalDbManager.getHelper().deletePhoto(p.id);
                                // Removal goes through the iterator so the links list can change
                                // while it is being walked.
                                photos.remove();
                            }
                        }
                    }
                }
            }
        };

        DialogInterface.OnClickListener noOnClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };

        String title = getString(R.string.etape_quitter_scenario_titre);
        String message = getString(R.string.etape_quitter_scenario_msg);

        DialogHelper.showConfirmDialogWithLabels(title, message, this, yesOnClickListener,
                getString(R.string.oui), noOnClickListener, getString(R.string.non));
    }
              
	/**
	 * Affiche une boite de dialogue de confirmation pour marquer une étape comme faite (livree ou cloturée)
	 */
	private void showConfirmDialog(final Etape etape, final DialogInterface dialog, final ScenarioDialogActivity scenarioDialog,
			final String eventValue, final String eventCode,
			final TriState closeEtape,
			final boolean quitScenario, final boolean canDeletePhoto,
			final boolean finish) {

		DialogInterface.OnClickListener yesOnClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface fctDialog, int which) {

                fctDialog.dismiss();
                if (eventValue == null) {
                	// With photo deletion enabled, pending flags are cleared and a sync is
                	// scheduled before the event is applied.
                	if (AppConfig.getInstance().getBooleanOrDefault("canDeletePhotoScenario", false)) {
                		etape.clearPendingFlags();
                		TruckAccessService.scheduleSync(TruckAccessMobileApplication.getAppContext(), Integer.valueOf(4));
                	}

                	if (quitScenario || canDeletePhoto) {
                		etape.applyChangeForced(eventCode, scenarioDialog, ForceStatus.ForceNotTemp);
                	} else {
                		etape.applyChangeForced(eventCode, scenarioDialog, ForceStatus.ForceCustomEventNotTemp);
                	}
                } else {
                    etape.applyChange(eventCode, scenarioDialog, eventValue);
                }

                if (quitScenario) {
                    onStartValidated(null);
                }
                if (canDeletePhoto) {
                    onEndValidated(null);
                }

                onEtapeChanged();
                onEventApplied(eventCode);

                // The scenario dialog is closed only after the event is applied, so its answers
                // are still there when applyChangeForced or applyChange reads them.
                if (dialog != null) {
                    dialog.dismiss();
                }

                // A single étape still waiting to be sent is never closed here.
                if (etape.hasSubEtapes() || !etape.needsSending()) {
                	// cloture des étapes
                    if (closeEtape == TriState.YES) {
                        markEtapeDone(etape);
                    } else if (closeEtape == TriState.ALL) {
                        applyToAll = true;
                        markEtapeDone(etape);
                        closeEtape(etape);
                    }
                }

                if (finish) {
                    finishWithAnimation();
                }
            }
        };

		String msg = getString(R.string.etape_activity_confirmation_dialog_title);
		String desc = getString(R.string.etape_activity_confirmation_dialog_body);

		// The closing wording is used only for a single étape already sent with a closing event;
		// every other case keeps the generic confirmation text.
		if (!etape.hasSubEtapes() && !etape.needsSending() && closeEtape != TriState.NO) {
			msg = getString(R.string.etape_activity_confirmation_dialog_cloture_title);
			desc = getString(R.string.etape_activity_confirmation_dialog_cloture_body);
		}
		DialogHelper.showConfirmDialog(msg, desc, this, yesOnClickListener);
	}

	/**
	 * Gestionnaire de fin de scénario planning
	 */
	protected void completeEtape(final Etape etape, final ScenarioDialogActivity dialog) {
		if (etape != null) {
			etape.applyChangeAt(4, dialog);
			onEtapeChanged();
			onEtapeStateChanged();
		}
	}

	/**
	 * Same state 4 as completeEtape, but without scenario answers.
	 */
	protected void markEtapeDone(Etape etape) {
		etape.applyStateAt(4);
		onEtapeStateChanged();
	}

	/**
	 * Closes the orders of the étape; it is used when the closure applies to all.
	 */
	protected void closeEtape(Etape etape) {
		etape.closeCommandes();
		onEtapeStateChanged();
	}

	/**
	 * Appelée après la modification de l'état d'une étape
	 */
	protected void onEtapeStateChanged() { /* virtuelle */ }

	/****
	 * Rafraîchit le dialogue de scénario s'il est affiché
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Coming back from the camera, scanner or detail screen, the open dialog is redrawn with
		// the data those screens may have changed.
		ScenarioDialogActivity dialog = getScenarioDialog();
		if (dialog != null && dialog.isShowing()) {
			dialog.refresh();
		}
	}

	/**
	 * Action finale après le retour d'une activité secondaire, selon le code de la requète
	 * @param requestCode = Code de requete
	 * @param resultCode = Code retourné
	 * @param data = Bundle de données retournées
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// La première chose à faire c'est de mettre à jour nos ETAPES / Scénario lorsqu'on retourne d'une autre activité si nécessaire
		if (data != null) {
			boolean forceIsFromMassification = false;
			if(data.hasExtra("forceIsFromMassification")) {
				forceIsFromMassification = data.getBooleanExtra("forceIsFromMassification", false);
			}

			Parcelable parcelEtape = data.getParcelableExtra("ETAPE");
			if (parcelEtape != null) {
				// During a massification the returned étape is ignored, but the dialog is still
				// rebound to the current one.
				if (!forceIsFromMassification) {
					etape = (Etape) parcelEtape;

					// cas où l'on retourne d'une etape / cas où on retourne d'une autre photos
				}
				ScenarioDialogActivity dialog = getScenarioDialog();
				if (dialog != null) {
					dialog.setDataSource(etape);
				}
			}
		}

		switch (requestCode) {
		// Barcode scan: a non-empty result fills the question named by questionKey, only while the
		// dialog is visible.
		case 10001: {
			// le code barre a été scanné et validé
			if (data != null && data.hasExtra("SCAN_RESULT")) {
				String result = data.getStringExtra("SCAN_RESULT");
				String fieldId = data.getStringExtra("questionKey");
				if (result != null && !result.equals("")) {
					ScenarioDialogActivity dialog = getScenarioDialog();
					if (dialog != null && dialog.isShowing()) {
						dialog.putField(fieldId, result);
					}
				}
			}
			break;
		}

		// Photo or signature capture. A signature replaces any list with its single path.
		case 10000:
			if (data != null) {
				String filePathOne = data.getStringExtra("filePath");
				ArrayList<String> filePath = data.getStringArrayListExtra("filePaths");
				String fieldId = data.getStringExtra("questionKey");
				String photoType = data.getStringExtra("photoType");
				boolean isSignature = "SCENARIO_SIGNATURE".equals(photoType);
				boolean isScenario = data.getBooleanExtra("isScenario", false);
				if (filePath == null) {
					filePath = new ArrayList<String>();
				}
				if (isSignature && filePathOne != null && !filePathOne.equals("")) { // ajout de la signature client le cas echeant
					if (filePath.size() > 0) {
						filePath.clear();
					}
					filePath.add(filePathOne);
				}
				if (filePath.size() > 0) {
					// The deletable flag passed on is the inverse of canDeletePhotoScenario.
					boolean le = AppConfig.getInstance().getBooleanOrDefault("canDeletePhotoScenario", false);
					if (isSignature) {
						String infos = data.getStringExtra("ph_infos");
						etape.addLinks(filePath, photoType, infos);
					} else {
						if (isScenario) {
							etape.addLinksWith(filePath, photoType, null, !le);

						// cas où l'on a pas de scénario associé, pas de commentaire, on veut enregistrer les colis comme photos
						} else {
							promptAndSave(filePath, photoType, !le);
						}
					}
					ScenarioDialogActivity dialog = getScenarioDialog();
					if (dialog != null && dialog.isShowing()) {
						String[] splitted;
						for (String path : filePath) {
							// Only the file name is stored in the field, e.g.
							// "/sdcard/pics/IMG_1.jpg" gives "IMG_1.jpg".
							splitted = path.split("/");
							dialog.addPhoto(fieldId, splitted[splitted.length - 1], isSignature);
						}
					}
				}
			}
			break;
		// Photos deleted in another screen: each file name is saved again into the given question.
		case 10002:
			if (data != null) {
				ArrayList<String> filePath = data.getStringArrayListExtra("deletedFilePaths");
				String fieldId = data.getStringExtra("scenarioQuestionKey");
				ScenarioDialogActivity dialog = getScenarioDialog();
				if (dialog != null && dialog.isShowing()) {
					String[] splitted;
					for (String path : filePath) {
						splitted = path.split("/");
						dialog.removePhoto(fieldId, splitted[splitted.length - 1]);
					}
				}
			}
			break;
		}
	}

    /**
     * Ajoute une liste de photo à l'étape ou aux colis courant
     * @param filePath = liste des photos à ajouter
     */
    protected void addPhotos(ArrayList<String> filePath, String photoType) {
    	promptAndSave(filePath, photoType, true);
    }

	/**
	 * Procédure de demande de commentaire avant l'enregistrement
	 */
	protected void promptAndSave(final ArrayList<String> filePath, final String photoType, final boolean canDelete) {
		final EditText input = new EditText(this);

		final CustomDialog builder = new CustomDialog(this);
		builder.setCustomViewWithScroll(input, true);
		builder.setDialogTitle(getString(R.string.detail_etape_infos_complementaires_dialog_title));
		builder.setCancelable(false);
		builder.setPositiveButton(getString(R.string.valider), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String comment = input.getText().toString();
						etape.addLinksWith(filePath, photoType, comment, canDelete);
						onEtapeChanged();
						dialog.dismiss();
					}
				});
		builder.show();
	}

	/**
	 * Implémentation "a coller" du mode planning
	 * @param etape = Levée à planifier
	 */
	protected void showPlanningDialog(final Etape etape) {
        // Without a planning model, or when its file is not available, the étape goes straight to
        // state 4.
        RuleConfig planningModel = ModelManager.loadModelConfig(this, ModelManager.ModelType.fromKey("MODELE_PLANNING"));
        planningModel.setRecord(etape);
        String scenarioCode = planningModel.getClotureScenario();

		if (scenarioCode != null && ScenarioCache.getInstance().isScenarioAvailable(this, scenarioCode)) {
            final ScenarioDialogActivity dialog = new ScenarioDialogActivity(this, scenarioCode, etape);
			setScenarioDialog(dialog);
			dialog.setPositiveButton(getString(R.string.valider), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int which) {
					dlg.dismiss();
					completeEtape(etape, dialog);
				}
			});

			dialog.setNegativeButton(getString(R.string.annuler), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int which) {
					dlg.dismiss();
				}
			});

			dialog.show();
		} else {
			etape.applyStateAt(4);
			onEtapeStateChanged();
		}
		// Called right away, even while the planning dialog is still open.
		onEtapeChanged();
	}

	/**
	 * Ouvre le détail d'une étape depuis le planning
	 * @param etape = Etape fictive concaténant toutes les autres virtuelles à planifier ou livrer
	 * @param modeEnLigne = Mode de travail
	 */
	protected void openDetailEtape(Etape etape, JSONObject parameters, boolean modeEnLigne) {
		// Étapes that cannot be edited do not open the detail.
		if (!etape.isEditable()) {
			return;
		}
        Intent detailsEtape = new Intent(this, DetailEtape.class);

        detailsEtape.putExtra("modeEnLigne", modeEnLigne);

		StepPhase launchPlanning = StepPhase.START;
		// From state 2 or 3 the detail opens for the end phase, otherwise for the start phase.
		if (etape.getState() == 2 || etape.getState() == 3) {
			launchPlanning = StepPhase.END;
		}

		Bundle bundle = new Bundle();

        // Filtrage des sous-étapes :
        //  - ne pas planifier si déjà planifiées ou livrées
		if (etape.hasSubEtapes()) {
            // On fait une copie du warper pour faciliter le filtrage
            // Filtering works on a copy so the caller's sub-étape list is kept.
            Etape filtered = etape.copy();

            ArrayList<Etape> subEtapes = filtered.getSubEtapes();
		    ArrayList<Etape> inactiveSubEtapes = new ArrayList<>();

		    for (Etape subEtape : subEtapes) {
		        // && binds tighter than ||. At start, sub-étapes in state 2 or more are dropped;
		        // at end, those in state 4 or more are dropped.
		        if (launchPlanning == StepPhase.START && subEtape.getState() < 2 || launchPlanning == StepPhase.END && subEtape.getState() < 4) {
                    inactiveSubEtapes.add(subEtape);
                }
            }

            filtered.setSubEtapes(inactiveSubEtapes);

            // Rendu multiple obligatoire en mode one_by_one sinon en mode condition, éventuellement
            if (parameters != null) {
                try {
                    if (parameters.has("mode")) {
                        String mode = parameters.getString("mode");
                        JSONObject conditions = new JSONObject();

                        boolean mustRenderMultiPlanning = false;
                        if (mode.equals("condition")) {
                            if (parameters.has("conditions")) {
                                conditions = parameters.getJSONObject("conditions");
                            }
                            FilterEvaluator evaluator = new FilterEvaluator();
                            // Conditions are checked against the unfiltered étape, not the copy.
                            Map<String, Boolean> conditionResults = evaluator.evaluateFilters(conditions, etape);
                            if (conditionResults.containsKey("valid_mode_one_by_one") && conditionResults.get("valid_mode_one_by_one")) {
                                mustRenderMultiPlanning = true;
                            }
                        }

                        // Multiple rendering is forced in one_by_one mode, or in condition mode
                        // when valid_mode_one_by_one is true. A JSON error skips this but keeps
                        // the filtering.
                        if (mode.equals("one_by_one") || mustRenderMultiPlanning) {
                            detailsEtape.putExtra("modePlanning", true);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            etape = filtered;
		}
		bundle.putParcelable("ETAPE", etape);
		detailsEtape.putExtra("bundle", bundle);

		detailsEtape.putExtra("ETAPE_LAUNCH_FROM_PLANNING", launchPlanning);

		// Démarrage du détail de l'étape
		startActivityForResult(detailsEtape, 20000);
		// The result comes back through onActivityResult with request code 20000.
		overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
	}

	/**
	 * Affecte l'étape : choix du chauffeur depuis cette activité
	 * @param etape = étape à affecter
	 */
	protected void attachEtape(Etape etape) {
		etape.chooseChauffeur(this);
	}

//*****Virtualities*******************************************************************************************************************************************

	@Override
	public void setHandler(Handler handler) { /* virtuelle */ }

	/**
	 * Appelée après l'application d'un évènement
	 * @param eventCode = Code d'event TA
	 */
	protected void onEventApplied(String eventCode) { /* virtuelle */ }

	/**
	 * Appelée après validation lorsque la sortie du scénario est forcée
	 * @param forScenario = Scénario concerné
	 */
	protected void onStartValidated(ScenarioDialogActivity forScenario) { /* virtuelle */ }

	/**
	 * Appelée après validation lorsque le scénario vient d'une massification
	 * @param forScenario = Scénario concerné
	 */
	protected void onEndValidated(ScenarioDialogActivity forScenario) { /* virtuelle */ }

	/**
	 * Notification d'un changement d'étape
	 */
	protected void onEtapeChanged() { /* virtuelle */ }

	/**
	 * Relance d'un scénario après suppression depuis le dialogue
	 * @param eventCode = Code d'event TA
	 * @param eventValue = "Nom" de l'évènement
	 * @param etapeOrMerchandise = Objet du dialogue (Etape ou Merchandise)
	 */
	protected void relaunchScenario(final String eventCode, final String eventValue, final StringResolver etapeOrMerchandise, 
			final boolean launchByDefault, final boolean quitScenario, final boolean fromMassification, final Runnable runReturn) { 
		/* virtuelle */ 
	}

	/**
	 * Étape courante
	 */
	public Etape getCurrentEtape() { return null; } // virtuelle

	@Override
	public GoodsAdapter getEtapeList() { return adapter; }

	/**
	 * Returns the current étape given by getCurrentEtape.
	 */
	@Override
	public StringResolver getCurrentRecord() { return getCurrentEtape(); }

	@Override
	public Activity getActivity() { return this; }

	/**
	 * Appelée après l'enregistrement d'un scénario
	 */
	protected void onScenarioSaved() { /* virtuelle */ }
}
