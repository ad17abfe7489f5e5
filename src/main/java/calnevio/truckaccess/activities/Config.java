/*
 * Drives the setup screen, which walks the device through three gates, local base initialisation,
 * client account check and user check, before model selection is allowed. Button clicks open
 * confirm or custom dialogs, and credential checks run on background threads that post result
 * codes to messageHandler. The handler runs on the UI thread and dispatches on the layout id that
 * the caller passed as target. It then updates dialog views, writes settings such as APP_STATE,
 * the credentials and the last-verification text to PreferenceStore, and calls refreshButtons.
 * refreshButtons reads the state back through LocalDbManager and enables each step only once the
 * earlier ones have passed.
 */
package calnevio.truckaccess.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import calnevio.truckaccess.R;
import calnevio.truckaccess.database.LocalDbManager;
import calnevio.truckaccess.service.WebServiceClient;
import calnevio.truckaccess.tools.AppConfig;
import calnevio.truckaccess.tools.DialogHelper;
import calnevio.truckaccess.tools.MessageFactory;
import calnevio.truckaccess.tools.PreferenceStore;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;

/**
 * Implémente l'activité de paramétrage et de configuration de l'application
 */
public final class Config extends Activity {
	/**
	 * ID donné au client de l'application
	 */
	private String		clientId;

	/**
	 * Mot de passe donné au client de l'application
	 */
	private String		clientPwd;

	/**
	 * ID de l'utilisateur dont le mot de passe détermine l'interface dédiée
	 * (polyvalence)
	 */
	private String		userId;

	/**
	 * Mot de passe de l'utilisateur dont le mot de passe détermine l'interface
	 * dédiée (polyvalence)
	 */
	private String		userPwd;

	/**
	 * L'état courant de l'application
	 */
	private int			appState;

	/* ################### GESTION DE MESSAGES ENTRE THREADS ################### */
	/**
	 * Réceptionneur de messages entre des threads.<br>
	 * Les messages reçus sont créés par la <code>MessageFactory</code>
	 */
	private Handler		messageHandler	= new Handler() {
											// Created with the no-argument Handler constructor
											// while the activity is being built, so it is bound to
											// the main thread's looper and may touch views even
											// though verifyClient and verifyUser post to it from
											// worker threads. msg.arg1 carries the layout id given
											// as target, and msg.what carries the result code.
											@Override
											public void handleMessage(
													Message msg) {
												// Gestion des messages selon
												// l'activité/page concernée
												switch (msg.arg1) {
												// Home
												case R.layout.activity_config:
													// Gestion des messages de
													// la part du message
													// handler de l'activité
													// home (par exemple bouton
													// changé de compte, etc)
													switch (msg.what) {
													// The result code comes from verifyClient: the web
													// service answer parsed as an int, or 7 when the
													// call was skipped or the answer was not numeric.
													case 6: // vérification client OK
														// passage de l'état de
														// l'appli à 5
														GregorianCalendar c = new GregorianCalendar();
														// Calendar.MONTH is zero-based, so the +1 is needed
														// for display; for example, 14:05 on 3 March gives
														// the arguments 3, 3, 14, 5 to the format string.
														String text = (Config.this
																.getString(
																		R.string.configuration_dialog_user_client_date,
																		c.get(Calendar.DAY_OF_MONTH),
																		c.get(Calendar.MONTH) + 1,
																		c.get(Calendar.HOUR_OF_DAY),
																		c.get(Calendar.MINUTE)));
														// Only the timestamp and the state are stored here,
														// because this branch follows the init button, which
														// verifies credentials already held in the
														// preferences.
														PreferenceStore
																.putSetting(
																		getApplicationContext(),
																		PreferenceStore.STRING,
																		"CLIENT_LAST_VERIF",
																		text);
														// The state is stored as a string under APP_STATE; 5
														// here is the same value that refreshButtons treats
														// as client checked, user not yet checked.
														PreferenceStore
																.putSetting(
																		getApplicationContext(),
																		PreferenceStore.STRING,
																		"APP_STATE",
																		String.valueOf(5));
														// opérations de
														// rafraichissement de la
														// vue à faire ici
														refreshButtons();
														// The progress bar was made visible by the init
														// confirmation, and each branch hides it once the
														// result has arrived.
														progressBar
																.setVisibility(View.INVISIBLE);
														break;
													// A failed client check drops back to 3, where
													// refreshButtons leaves only init and the client
													// account button enabled.
													case 7: // vérification client KO
														PreferenceStore
																.putSetting(
																		getApplicationContext(),
																		PreferenceStore.STRING,
																		"APP_STATE",
																		String.valueOf(3));
														refreshButtons();
														progressBar
																.setVisibility(View.INVISIBLE);
														break;
													// Code 8 only reaches the handler when verifyUser
													// has also saved the account details through
													// saveUserInfo.
													case 8: // vérification utilisateur OK
														// passage de l'appli à
														// l'état 1
														GregorianCalendar c2 = new GregorianCalendar();
														String text2 = (Config.this
																.getString(
																		R.string.configuration_dialog_user_client_date,
																		c2.get(Calendar.DAY_OF_MONTH),
																		c2.get(Calendar.MONTH) + 1,
																		c2.get(Calendar.HOUR_OF_DAY),
																		c2.get(Calendar.MINUTE)));
														PreferenceStore
																.putSetting(
																		getApplicationContext(),
																		PreferenceStore.STRING,
																		"USER_LAST_VERIF",
																		text2);
														// State 1 is the only state in which refreshButtons
														// enables the model selection button.
														PreferenceStore
																.putSetting(
																		getApplicationContext(),
																		PreferenceStore.STRING,
																		"APP_STATE",
																		String.valueOf(1));
														refreshButtons();
														progressBar
																.setVisibility(View.INVISIBLE);
														break;
													// A failed user check returns to 5, so the client
													// stays validated and only the user step has to be
													// redone.
													case 9: // vérification utilisateur KO
														PreferenceStore
																.putSetting(
																		getApplicationContext(),
																		PreferenceStore.STRING,
																		"APP_STATE",
																		String.valueOf(5));
														refreshButtons();
														progressBar
																.setVisibility(View.INVISIBLE);
														break;
													// Any other code, including one the server sent that
													// this switch does not list, changes no stored state
													// and only redraws and stops the spinner.
													default:
														refreshButtons();
														progressBar
																.setVisibility(View.INVISIBLE);
														break;
													}
													break;
												// Dialog Client
												case R.layout.dialog_client:
													// The views used below (clientIdText,
													// clientVerifText, clientProgress) are only assigned
													// in showClientAccountDialog, so this branch relies
													// on that dialog having been inflated first; the
													// only calls with this target come from its buttons.
													switch (msg.what) {
													case 6: // vérification client OK
														// passage de l'état de
														// l'appli à 5
														clientIdText
																.setText(clientId);
														// Green marks a confirmed account, and the KO branch
														// below uses red for the same view.
														clientIdText
																.setTextColor(Color.GREEN);
														clientVerifText
																.setText(getString(R.string.valide));
														clientVerifText
																.setTextColor(Color.GREEN);
														GregorianCalendar c = new GregorianCalendar();
														String text = (Config.this
																.getString(
																		R.string.configuration_dialog_user_client_date,
																		c.get(Calendar.DAY_OF_MONTH),
																		c.get(Calendar.MONTH) + 1,
																		c.get(Calendar.HOUR_OF_DAY),
																		c.get(Calendar.MINUTE)));
														PreferenceStore
																.putSetting(
																		getApplicationContext(),
																		PreferenceStore.STRING,
																		"CLIENT_LAST_VERIF",
																		text);
														// The id and password from the dialog fields are
														// written to the preferences only here, after the
														// server accepted them, so a rejected change leaves
														// the stored credentials unchanged.
														PreferenceStore
																.putSetting(
																		getApplicationContext(),
																		PreferenceStore.STRING,
																		"CLIENT_ID",
																		clientId);
														PreferenceStore
																.putSetting(
																		getApplicationContext(),
																		PreferenceStore.STRING,
																		"CLIENT_PWD",
																		clientPwd);
														PreferenceStore
																.putSetting(
																		getApplicationContext(),
																		PreferenceStore.STRING,
																		"APP_STATE",
																		String.valueOf(5));
														// Overwrites the "valid" text set a few lines above
														// with the verification timestamp, which is also
														// what the dialog shows the next time it opens.
														clientVerifText
																.setText(text);
														// opérations de
														// rafraichissement de la
														// vue à faire ici
														refreshButtons();
														clientProgress
																.setVisibility(View.INVISIBLE);
														break;
													case 7: // vérification client KO
														clientVerifText
																.setText(getString(R.string.erreur_identification));
														clientVerifText
																.setTextColor(Color.RED);
														PreferenceStore
																.putSetting(
																		getApplicationContext(),
																		PreferenceStore.STRING,
																		"APP_STATE",
																		String.valueOf(3));
														refreshButtons();
														clientProgress
																.setVisibility(View.INVISIBLE);
														break;
													// Unknown codes are treated like a failed check:
													// state 3 and an identification error, shown in red.
													default:
														PreferenceStore
																.putSetting(
																		getApplicationContext(),
																		PreferenceStore.STRING,
																		"APP_STATE",
																		String.valueOf(3));
														clientVerifText
																.setText(getString(R.string.erreur_identification));
														clientVerifText
																.setTextColor(Color.RED);
														clientProgress
																.setVisibility(View.INVISIBLE);
														break;
													}
													break;
												// Dialog User
												case R.layout.dialog_user:
													// This mirrors the client dialog branch; it needs
													// showUserDialog to have assigned userIdText,
													// userVerifText and userProgress.
													switch (msg.what) {
													case 8: // vérification utilisateur OK
														// passage de l'appli à
														// l'état 1
														userIdText
																.setText(userId);
														userIdText
																.setTextColor(Color.GREEN);
														userVerifText
																.setText(getString(R.string.valide));
														userVerifText
																.setTextColor(Color.GREEN);
														GregorianCalendar c2 = new GregorianCalendar();
														String text2 = (Config.this
																.getString(
																		R.string.configuration_dialog_user_client_date,
																		c2.get(Calendar.DAY_OF_MONTH),
																		c2.get(Calendar.MONTH) + 1,
																		c2.get(Calendar.HOUR_OF_DAY),
																		c2.get(Calendar.MINUTE)));
														PreferenceStore
																.putSetting(
																		getApplicationContext(),
																		PreferenceStore.STRING,
																		"USER_LAST_VERIF",
																		text2);
														// The user id and password are persisted only after
														// a successful check, together with the records
														// already saved by saveUserInfo on the worker
														// thread.
														PreferenceStore
																.putSetting(
																		getApplicationContext(),
																		PreferenceStore.STRING,
																		"USER_ID",
																		userId);
														PreferenceStore
																.putSetting(
																		getApplicationContext(),
																		PreferenceStore.STRING,
																		"USER_PWD",
																		userPwd);
														PreferenceStore
																.putSetting(
																		getApplicationContext(),
																		PreferenceStore.STRING,
																		"APP_STATE",
																		String.valueOf(1));
														userVerifText
																.setText(text2);
														// opérations de
														// rafraichissement de la
														// vue à faire ici
														refreshButtons();
														userProgress
																.setVisibility(View.INVISIBLE);
														break;
													// A rejected user goes back to state 5 without
													// touching the stored USER_ID or USER_PWD.
													case 9: // vérification utilisateur KO
														userVerifText
																.setText(getString(R.string.erreur_identification));
														userVerifText
																.setTextColor(Color.RED);
														PreferenceStore
																.putSetting(
																		getApplicationContext(),
																		PreferenceStore.STRING,
																		"APP_STATE",
																		String.valueOf(5));
														refreshButtons();
														userProgress
																.setVisibility(View.INVISIBLE);
														break;
													// Any unexpected code is handled as a user failure
													// and sets state 5.
													default:
														PreferenceStore
																.putSetting(
																		getApplicationContext(),
																		PreferenceStore.STRING,
																		"APP_STATE",
																		String.valueOf(5));
														userVerifText
																.setText(getString(R.string.erreur_identification));
														userVerifText
																.setTextColor(Color.RED);
														userProgress
																.setVisibility(View.INVISIBLE);
														break;
													}
													break;
												}
											}
										};

	/* ######################################################################## */

	/* ######################## GESTION DES ÉLÉMENTS GRAPHIQUES ######################## */
	/**
	 * Le bouton représentant l'action d'initialisation de l'appli
	 */
	private Button		initButton;

	/**
	 * La case à coher lorsque l'application a ses données de bases
	 */
	private CheckBox	initCheckBox;

	/**
	 * Le bouton représentant l'action d'entrer les informations du compte du
	 * client de l'application
	 */
	private Button		clientAccountButton;

	/**
	 * La case à cocher lorsque l'application est associée à un compte client
	 */
	private CheckBox	clientCheckBox;

	/**
	 * Le bouton action d'entrer l'identifiant d'un des utilisateurs du compte
	 * client
	 */
	private Button		userIdButton;

	/**
	 * La case à cocher lorsque l'ID d'un utilisateur est tapé
	 */
	private CheckBox	userCheckBox;

	/**
	 * Le bouton d'action d'accesion à la page de choix des modèles
	 */
	private Button		chooseModelsButton;

	/**
	 * La barre de progression d'un état en cours
	 */
	private ProgressBar	progressBar;

	/* ################################################################################ */
	/* ############################ DIALOG CLIENT ############################ */

	/**
	 * Barre de progression du dialog client
	 */
	private ProgressBar	clientProgress;

	/**
	 * TextView contenant l'id du compte client dans le dialog du compte client
	 */
	private TextView	clientIdText;

	/**
	 * TextView contenant l'état de la vérification du compte client
	 */
	private TextView	clientVerifText;

	/* #######################################################################*/

	/* ############################ DIALOG USER ############################ */

	/**
	 * Barre de progression du dialog user
	 */
	private ProgressBar	userProgress;

	/**
	 * TextView contenant l'id de l'utilisateur
	 */
	private TextView	userIdText;

	/**
	 * TextView contenant l'état de la vérification de l'utilisateur
	 */
	private TextView	userVerifText;

	/* ############################################################### */

	/* ################################################################################ */

	/* ############################# Listeners ############################# */

	/**
	 * Listener de clic des boutons de cette activité
	 */
	private View.OnClickListener	clickListener	= new View.OnClickListener() {
												/**
												 * Clique les éléments graphiques et
												 * appelle l'action correspondante à
												 * l'élément
												 */
												@Override
												public void onClick(View v) {
													// One listener serves all four buttons and
													// dispatches on the view id; bindListeners attaches
													// it.
													switch (v.getId()) {
													/* APPEL DES DPBOXS LIÉES AUX ACTIONS */
													case R.id.btInit:
														final String coreText = getString(R.string.configuration_initialisation_dialog_body);
														// The reset runs only from the positive button of
														// the confirmation dialog, so cancelling leaves both
														// the settings and the local base unchanged.
														DialogInterface.OnClickListener positiveButtonClick = new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface dialog,
																	int which) {
																dialog.dismiss();

																// Shown before the reset so that it stays visible
																// until the handler's activity_config branch, or the
																// error path below, hides it again.
																progressBar
																		.setVisibility(View.VISIBLE);

																// effacer la
																// base et
																// recréer les
																// tables
																PreferenceStore
																		.clearSettings();
																// Clears every setting, including APP_STATE and the
																// stored credentials, and then rebuilds the local
																// tables; the order means that the availability
																// check below tests the freshly rebuilt base.
																LocalDbManager.getHelper()
																		.reinitBase();
																if (LocalDbManager
																		.getHelper()
																		.isAvailable()) {	
																	// Passing empty strings makes verifyClient fall back
																	// to CLIENT_ID and CLIENT_PWD from the preferences;
																	// if either one is empty it skips the network call
																	// and posts 7, which sets the state to 3.
																	verifyClient(
																			"",
																			"",
																			R.layout.activity_config);
																} else {
																	// When the base could not be rebuilt, no check is
																	// started, so the spinner must be hidden and the
																	// buttons redrawn here.
																	DialogHelper
																			.showToast(getString(R.string.configuration_initialisation_dialog_error));
																	// rétablissement
																	// visuel
																	progressBar
																			.setVisibility(View.INVISIBLE);
																	refreshButtons();
																}
															}
														};
														DialogHelper
																.showConfirmDialog(
																		getString(R.string.configuration_initialisation_dialog_title),
																		coreText,
																		Config.this,
																		positiveButtonClick);
														break;

													// Both dialogs are rebuilt from fresh layouts on
													// every click, so their view fields always point at
													// the dialog that is currently open.
													case R.id.btCompteClient:
														showClientAccountDialog();
														break;

													case R.id.btIdUser:
														showUserDialog();
														break;

													// Reached only when refreshButtons has enabled the
													// button, which happens in state 1.
													case R.id.btChooseModels:
														openChooseModelsActivity();
														break;
													}
												}
											};

	/* ##################################################################### */

	/**
	 * Affiche et gère le dialog du compte client
	 */
	private void showClientAccountDialog() {
		// Inflated with a null parent, because DialogHelper is handed the view as the dialog's
		// custom content.
		View accountView = LayoutInflater.from(this).inflate(
				R.layout.dialog_client, null);
		final EditText idClientEditText = (EditText) accountView
				.findViewById(R.id.idClient);
		final EditText pwdClientEditText = (EditText) accountView
				.findViewById(R.id.pwdClient);
		Button verifClientAccountButton = (Button) accountView
				.findViewById(R.id.btVerifCompteClient);
		final Button majClientButton = (Button) accountView
				.findViewById(R.id.btMajClient);
		// These dialog views are stored in fields rather than locals because messageHandler
		// updates them when the worker thread reports back.
		clientProgress = (ProgressBar) accountView
				.findViewById(R.id.stateProgress);
		clientIdText = (TextView) accountView
				.findViewById(R.id.tvIdCompteClient);
		clientVerifText = (TextView) accountView
				.findViewById(R.id.tvVerifCompteClient);

		// initialisation des données
		clientId = PreferenceStore.getSetting(getApplicationContext(),
				PreferenceStore.STRING, "CLIENT_ID");
		// The stored credentials are copied into the fields so that the verify button can re-check
		// the current account without asking for new input.
		clientPwd = PreferenceStore.getSetting(getApplicationContext(),
				PreferenceStore.STRING, "CLIENT_PWD");
		String lastVerifClient = PreferenceStore.getSetting(
				getApplicationContext(), PreferenceStore.STRING,
				"CLIENT_LAST_VERIF");

		// The update button starts disabled and is enabled only by the text watchers below.
		majClientButton.setEnabled(false);
		clientIdText.setText(clientId);

		if (!"".equals(lastVerifClient)) {
			clientVerifText.setText(lastVerifClient);
		}

		// Both watchers apply the same rule: the id and the password must each be longer than 4
		// characters, so "abcd" keeps the button disabled and "abcde" in both fields enables it.
		idClientEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Reads both fields on every change, so editing either one re-evaluates the pair.
				if (idClientEditText.getText().toString().length() > 4
						&& pwdClientEditText.getText().toString().length() > 4) {
					majClientButton.setEnabled(true);
				}
				else {
					majClientButton.setEnabled(false);
				}
			}
		});

		pwdClientEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (idClientEditText.getText().toString().length() > 4
						&& pwdClientEditText.getText().toString().length() > 4) {
					majClientButton.setEnabled(true);
				}
				else {
					majClientButton.setEnabled(false);
				}
			}
		});

		// la vérification n'est possible que si un id client existe déjà
		if ("".equals(clientId)) {
			// With no stored client id the verify button is disabled, since there would be nothing
			// to check.
			clientIdText.setText(getString(R.string.inconnu));
			clientIdText.setTextColor(Color.RED);
			verifClientAccountButton.setEnabled(false);
		}
		else {
			clientIdText.setText(clientId);
			clientIdText.setTextColor(Color.GREEN);
			verifClientAccountButton.setEnabled(true);
		}
		// Each dialog opening recomputes this text from the stored last verification, so the
		// handler's timestamp appears the next time the dialog opens.
		if ("".equals(lastVerifClient)) {
			clientVerifText.setText(getString(R.string.inconnu));
		}
		else {
			clientVerifText.setText(lastVerifClient);
			clientVerifText.setTextColor(Color.GREEN);
		}
		// vérification de l'ID du client
		verifClientAccountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The spinner is hidden again by the handler's dialog_client branch, whichever
				// result code arrives.
				clientProgress.setVisibility(View.VISIBLE);
				// envoyer un message au
				// message handler
				verifyClient(clientId, clientPwd, R.layout.dialog_client);
			}
		});

		// maj l'ID du client
		majClientButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// clientId and clientPwd are replaced before the check, and the handler's success
				// branch reads these fields to persist them.
				clientProgress.setVisibility(View.VISIBLE);

				// mise à jour des données
				clientId = idClientEditText.getText().toString();
				clientPwd = pwdClientEditText.getText().toString();
				clientIdText.setText(clientId);
				// Shown in red until the result arrives, because the new account is not yet
				// confirmed.
				clientVerifText.setText(getString(R.string.changement_de_compte));
				clientVerifText.setTextColor(Color.RED);
				// vérification des nouvelles données
				verifyClient(clientId, clientPwd, R.layout.dialog_client);
			}
		});

		// No positive listener is given, and the close button label is passed instead; the
		// inflated accountView supplies the dialog body.
		DialogHelper.showCustomConfirmDialog(
				getString(R.string.configuration_compte_client_dialog_title),
				"", Config.this, null,
				getString(R.string.fermer), accountView);
	}

	/**
	 * Affiche et gère le dialog des utilisateurs
	 */
	private void showUserDialog() {
		// Built the same way as the client dialog, but with the user layout, the USER_* settings
		// and verifyUser.
		View userView = LayoutInflater.from(this).inflate(R.layout.dialog_user,
				null);
		final EditText idUserEditText = (EditText) userView
				.findViewById(R.id.idUser);
		final EditText pwdUserEditText = (EditText) userView
				.findViewById(R.id.pwdUser);
		Button verifUserAccountButton = (Button) userView
				.findViewById(R.id.btVerifCompteUser);
		final Button majUserButton = (Button) userView
				.findViewById(R.id.btMajUser);
		// Assigned here so that messageHandler's dialog_user branch can update this dialog from
		// the result of the background check.
		userProgress = (ProgressBar) userView
				.findViewById(R.id.stateProgressUser);
		userIdText = (TextView) userView.findViewById(R.id.tvIdCompteUser);
		userVerifText = (TextView) userView
				.findViewById(R.id.tvVerifCompteUser);

		// initialisation des données
		userId = PreferenceStore.getSetting(getApplicationContext(),
				PreferenceStore.STRING, "USER_ID");
		userPwd = PreferenceStore.getSetting(getApplicationContext(),
				PreferenceStore.STRING, "USER_PWD");
		String lastVerifUser = PreferenceStore.getSetting(
				getApplicationContext(), PreferenceStore.STRING,
				"USER_LAST_VERIF");

		// Disabled until both user fields hold more than 4 characters.
		majUserButton.setEnabled(false);
		userIdText.setText(userId);

		if (!"".equals(lastVerifUser)) {
			userVerifText.setText(lastVerifUser);
		}

		idUserEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// For example, a 5-character id with a 3-character password keeps the update
				// button disabled.
				if (idUserEditText.getText().toString().length() > 4
						&& pwdUserEditText.getText().toString().length() > 4) {
					majUserButton.setEnabled(true);
				}
				else {
					majUserButton.setEnabled(false);
				}
			}
		});

		pwdUserEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (idUserEditText.getText().toString().length() > 4
						&& pwdUserEditText.getText().toString().length() > 4) {
					majUserButton.setEnabled(true);
				}
				else {
					majUserButton.setEnabled(false);
				}
			}
		});

		// la vérification n'est possible que si un id utilisateur existe déjà
		if ("".equals(userId)) {
			// Without a stored user id the verify button is disabled.
			userIdText.setText(getString(R.string.inconnu));
			userIdText.setTextColor(Color.RED);
			verifUserAccountButton.setEnabled(false);
		}
		else {
			userIdText.setText(userId);
			userIdText.setTextColor(Color.GREEN);
			verifUserAccountButton.setEnabled(true);
		}
		if ("".equals(lastVerifUser)) {
			userVerifText.setText(getString(R.string.inconnu));
		}
		else {
			userVerifText.setText(lastVerifUser);
			userVerifText.setTextColor(Color.GREEN);
		}
		// vérification de l'ID du user
		verifUserAccountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The spinner is hidden again by the handler's dialog_user branch for every result
				// code.
				userProgress.setVisibility(View.VISIBLE);
				// envoyer un message au
				// message handler
				verifyUser(userId, userPwd, R.layout.dialog_user);
			}
		});

		// maj l'ID du user
		majUserButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// userId and userPwd are overwritten first, and the handler writes them to the
				// preferences only on code 8.
				userProgress.setVisibility(View.VISIBLE);

				// mise à jour des données
				userId = idUserEditText.getText().toString();
				userPwd = pwdUserEditText.getText().toString();
				userIdText.setText(userId);
				userVerifText.setText(getString(R.string.changement_de_compte));
				userVerifText.setTextColor(Color.RED);
				// vérification des nouvelles données
				verifyUser(userId, userPwd, R.layout.dialog_user);
			}
		});

		// Never passed to the dialog, which closes through its own close button instead.
		DialogInterface.OnClickListener positiveButtonAction = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};

		DialogHelper.showCustomConfirmDialog(
				getString(R.string.configuration_utilisateur_dialog_title), "",
				Config.this, null, getString(R.string.fermer),
				userView);
	}

	/* ########################## GESTION DES THREADS DE MESSAGES ########################## */
	/**
	 * Vérifie l'accès du client au service Web, dans un Thread indépendant de
	 * l'interface graphique
	 * 
	 * @param clientId
	 *            L'ID du compte client
	 * @param clientPwd
	 *            Le mot de passe du compte client
	 * @param target
	 *            La valeur de l'ID représentant l'activité qui a appelé cette
	 *            méthode. Polyvalence de composition de message.
	 */
	public void verifyClient(final String clientId, final String clientPwd,
			final int target) {
		// The web call runs off the UI thread, and the only way back to the views is the message
		// posted to messageHandler at the end of run.
		Thread accessClient = new Thread(new Runnable() {
			@Override
			public void run() {
				String id, pwd;
				// If either argument is empty, both values are taken from the preferences, so an
				// id alone is never paired with the stored password.
				if ("".equals(clientId) || "".equals(clientPwd)) {
					// Récupérer l'ID et le mot de passe client
					// depuis les préférences locales de l'appli
					id = PreferenceStore.getSetting(getApplicationContext(),
							PreferenceStore.STRING, "CLIENT_ID");
					pwd = PreferenceStore.getSetting(getApplicationContext(),
							PreferenceStore.STRING, "CLIENT_PWD");
				}
				else {
					id = clientId;
					pwd = clientPwd;
				}

				String verifClientResponse = "";
				// With an empty id or password no request is sent, and the empty response below
				// becomes code 7.
				if ((!"".equals(id)) && (!"".equals(pwd))) {
					verifClientResponse = WebServiceClient.identifyClient(id,
							pwd);
				}
				// The server's answer is used directly as the message code, so for example a
				// response of "6" makes the handler run its client OK branch.
				int what;
				try {
					if (verifClientResponse != "") {
						// A non-numeric answer throws NumberFormatException, which the catch below
						// turns into 7.
						what = Integer.valueOf(verifClientResponse);
					}
					else {
						what = 7;
					}
				}
				catch (Exception e) {
					// There was an error
					what = 7;
				}
				// MessageFactory builds the message from the code and the target layout id, and
				// the handler reads that id back from arg1 to choose its branch.
				Message msg = MessageFactory.obtainMessage(what, target);
				messageHandler.sendMessage(msg);
			};
		});
		// Start thread
		accessClient.start();
	}

	/**
	 * Vérifie l'accès de l'utilisateur au service Web, dans un Thread
	 * indépendant de l'interface graphique
	 * 
	 * @param userId
	 *            L'ID de l'utilisateur
	 * @param userPwd
	 *            Le mot de passe de l'utilisateur
	 * @param target
	 *            La valeur de l'ID représentant l'activité qui a appelé cette
	 *            méthode. Polyvalence de composition de message.
	 */
	public void verifyUser(final String userId, final String userPwd,
			final int target) {
		// Works like verifyClient, with one more step: a status of 8 also fetches and stores the
		// account records before success is reported.
		Thread accessUser = new Thread(new Runnable() {
			@Override
			public void run() {
				String id, pwd;
				// Falls back to USER_ID and USER_PWD from the preferences when either argument is
				// empty, as the init flow and the verify button may do.
				if ("".equals(userId) || "".equals(userPwd)) {
					// Récupérer l'ID et le mot de passe utilisateur
					// depuis les préférences locales de l'appli
					id = PreferenceStore.getSetting(getApplicationContext(),
							PreferenceStore.STRING, "USER_ID");
					pwd = PreferenceStore.getSetting(getApplicationContext(),
							PreferenceStore.STRING, "USER_PWD");
				}
				else {
					id = userId;
					pwd = userPwd;
				}

				String response = "";
				if ((!"".equals(id)) && (!"".equals(pwd))) {
					response = WebServiceClient.identifyUser(id, pwd);
				}
				// Starts at 9 so that an empty response, a parse failure or an exception while
				// fetching records is reported as a failed user check.
				int what = 9;
				try {
					if (response != "") {
						// For example, "8" leads to the records fetch, "9" is passed through as 9,
						// and "abc" throws and leaves what at 9.
						int status = Integer.valueOf(response);
						// Success is reported only if the records fetched with the same id and
						// password can also be saved; otherwise what stays 9.
						if (status == 8) {
							// retourner la liste des
							// utilisateurs de ce
							// compte
							// et ne la sauvegarder qu'après
							// vérification de la
							// disponibilité des autres
							// infos
							if (saveUserInfo(WebServiceClient.getUserRecords(
									id, pwd))) {
								what = 8;
							}
						}
						else {
							// Any status other than 8 goes to the handler unchanged, where codes
							// it does not list reach the default branch.
							what = status;
						}
					}
				}
				catch (Exception e) {
				}
				// Posted in every case, so the dialog or screen spinner is always hidden by the
				// handler.
				Message msg = MessageFactory.obtainMessage(what, target);
				messageHandler.sendMessage(msg);
			};
		});
		// Start thread
		accessUser.start();
	}

	/**
	 * Comme son nom l'indique cette méthode sauvegarde la liste des utilisateurs
	 * reçue depuis le serveur Web
	 * 
	 * @param records
	 *            La liste des utilisateurs du compte client
	 * @return true si les informations de l'utilisateur ont été sauvegardées
	 */
	private boolean saveUserInfo(SortedMap<String, HashMap<String, String>> records) {
		// All five values start empty, so an empty records map fails the check below and returns
		// false.
		String lib, type, corresp, group, bdd;
		lib = type = corresp = group = bdd = "";
		try {
			Iterator<Map.Entry<String, HashMap<String, String>>> recIter = records.entrySet().iterator();

			// Each record overwrites the previous values, so the values written are those of the
			// last entry in the SortedMap's key order.
			while (recIter.hasNext()) {
				HashMap<String, String> rec = recIter.next().getValue();
				// Values are read by the CPT_* keys of each record's map.
				lib = rec.get("CPT_LIB");
				type = rec.get("CPT_TYPE");
				corresp = rec.get("CPT_CORRESP");
				group = rec.get("CPT_GROUP");
				bdd = rec.get("CPT_BDD");
				// valeur lue mais non exploitée
				String wde = rec.get("CPT_SAISIE_MOBILE");
			}
		} catch (Exception e) {
		}

		// Saving requires a non-empty label and correspondent; for example, a record whose CPT_LIB
		// is empty returns false and makes verifyUser report 9.
		if (!("".equals(lib) || "".equals(corresp))) {
			// Sauvegarde des données du compte utilisateur courant
			PreferenceStore.putSetting(getApplicationContext(),
					PreferenceStore.STRING, "USER_LIB", lib);
			PreferenceStore.putSetting(getApplicationContext(),
					PreferenceStore.STRING, "USER_TYPE", type);
			PreferenceStore.putSetting(getApplicationContext(),
					PreferenceStore.STRING, "USER_CORRESP", corresp);
			PreferenceStore.putSetting(getApplicationContext(),
					PreferenceStore.STRING, "USER_GROUP", group);
			PreferenceStore.putSetting(getApplicationContext(),
					PreferenceStore.STRING, "BASE_BDD", bdd);
			// These settings are written from the worker thread, before the handler persists
			// USER_ID and USER_PWD on the UI thread.
			return true;
		}
		else {
			return false;
		}
	}

	/* ######################################################################################### */

	/* ################## COMPTE/CYCLE DE VIE DE L'ACTIVITÉ ################## */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters: requestWindowFeature must run before setContentView, and bindViews
		// must fill the view fields before bindListeners and refreshButtons use them.
		super.onCreate(savedInstanceState);
		// Applied before the layout is set so that whatever it configures is already in place when
		// the views are inflated.
		AppConfig.getInstance().applyLocale(Config.this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_config);
		bindViews();
		bindListeners();
		// Lancer l'activité en mode Loading
		progressBar.setVisibility(View.VISIBLE);
		// Sets the initial button and checkbox states from the state that LocalDbManager reports.
		refreshButtons();

		// Stop loading
		progressBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * Re-applied on every resume, not only at creation.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		AppConfig.getInstance().applyLocale(this);
	}

	/* ############################## GESTION DE LA VUE ############################## */
	/**
	 * Associe les variables membres de cette classe avec les éléments graphiques
	 */
	private void bindViews() {
		// Each lookup uses an id from activity_config, so this must run after setContentView.
		initButton = (Button) findViewById(R.id.btInit);
		initCheckBox = (CheckBox) findViewById(R.id.chkInit);
		clientAccountButton = (Button) findViewById(R.id.btCompteClient);
		clientCheckBox = (CheckBox) findViewById(R.id.chkClient);
		userIdButton = (Button) findViewById(R.id.btIdUser);
		userCheckBox = (CheckBox) findViewById(R.id.chkUser);
		chooseModelsButton = (Button) findViewById(R.id.btChooseModels);
		progressBar = (ProgressBar) findViewById(R.id.progressState);

		// Barre de progression masquée par défaut
		progressBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * Associe les clics des boutons interpellés avec les actions à
	 * réaliser
	 */
	private void bindListeners() {
		// The chained checkboxes have no listener; only refreshButtons changes them.
		initButton.setOnClickListener(clickListener);
		clientAccountButton.setOnClickListener(clickListener);
		userIdButton.setOnClickListener(clickListener);
		chooseModelsButton.setOnClickListener(clickListener);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_config, menu);
		return true;
	}

	/**
	 * Rafraichie l'état des boutons selon l'état de l'application (init
	 * -> vérifié)
	 */
	private void refreshButtons() {
		// The state comes from LocalDbManager rather than from the APP_STATE value that the
		// handler writes through PreferenceStore, and it is cached in appState.
		appState = LocalDbManager.getHelper().getAppState();

		// Only 0, 3, 5 and 1 are handled; any other value leaves every button and checkbox as it
		// was.
		switch (appState) {
		case 0:
			// Only the init is available
			initButton.setEnabled(true);
			initCheckBox.setChecked(false);
			clientAccountButton.setEnabled(false);
			clientCheckBox.setChecked(false);
			userIdButton.setEnabled(false);
			userCheckBox.setChecked(false);
			chooseModelsButton.setEnabled(false);
			break;
		// State 3 follows a failed client check or a successful init whose client check failed.
		case 3:
			// Only the init and clientAccount button are available
			initButton.setEnabled(true);
			initCheckBox.setChecked(true);
			clientAccountButton.setEnabled(true);
			clientCheckBox.setChecked(false);
			userIdButton.setEnabled(false);
			userCheckBox.setChecked(false);
			chooseModelsButton.setEnabled(false);
			break;
		// State 5 means the client is validated, so the user button is enabled while model
		// selection stays disabled.
		case 5:
			initButton.setEnabled(true);
			initCheckBox.setChecked(true);
			clientAccountButton.setEnabled(true);
			clientCheckBox.setChecked(true);
			userIdButton.setEnabled(true);
			userCheckBox.setChecked(false);
			chooseModelsButton.setEnabled(false);
			break;

		// State 1 is reached only through the handler's user OK branch.
		case 1:
			// All buttons are available
			initButton.setEnabled(true);
			initCheckBox.setChecked(true);
			clientAccountButton.setEnabled(true);
			clientCheckBox.setChecked(true);
			userIdButton.setEnabled(true);
			userCheckBox.setChecked(true);
			chooseModelsButton.setEnabled(true);
			break;
		}
	}

	/* ############################# Open activities ############################# */
	/**
	 * Ouvre l'activité de sélection des modèles
	 */
	private void openChooseModelsActivity() {
		// An explicit intent for ChooseModelsActivity; this activity stays on the back stack.
		Intent intent = new Intent(this, ChooseModelsActivity.class);
		startActivity(intent);
	}
	/* ########################################################################### */
}
/* ################################################################## */
